package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.command.RcPairingService
import com.galnetra.work.sdk.aichat.remote.command.RemoteCommandService
import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.AccioWorkSpaceVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsReadyTerminalSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsReadyTrace
import com.galnetra.work.sdk.aichat.remote.model.VpsRecoveryState
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxObservation
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.websocket.WsClient
import com.galnetra.work.sdk.aichat.remote.websocket.WsControlIgnoreReason
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import com.galnetra.work.sdk.aichat.remote.websocket.WsNetworkMonitor
import com.galnetra.work.sdk.aichat.ws.seq.RemoteSeqFeatureFlags
import com.galnetra.work.sdk.aichat.ws.seq.Scheduler
import com.galnetra.work.sdk.aichat.ws.seq.SeqCommandResult
import com.galnetra.work.sdk.aichat.ws.seq.SeqGate
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowRegistry
import com.alibaba.fastjson.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import unnamed.ConnectAttemptResult
import unnamed.ConversationStore
import unnamed.RemoteEventHub
import unnamed.SeqHintResult
import unnamed.SeqMetricsReporter

/**
 * RC (远程控制) 连接管理核心，包含 ws 连接、状态聚合、重连调度等
 */
class RemoteControlManager(
    private val linkType: RcLinkType,
) {
    /**
     * Sealed, so a `when` over an Outcome must handle both DeviceSession and Skipped; a Skipped
     * always carries the RemoteCommandException that caused it.
     */
    sealed class Outcome {
        class DeviceSession(
            val deviceId: Long,
            val sessionId: String,
        ) : Outcome()

        class Skipped(
            val skipReason: String,
            val error: RemoteCommandException,
        ) : Outcome()
    }

    class ParsedPayload(
        val json: JSONObject?,
        val rawJson: String?,
    ) {
        companion object {
            /**
             * One shared instance with both the parsed object and the raw text null.
             */
            val EMPTY = ParsedPayload(null, null)
        }
    }

    /**
     * Includes the link type name, so log lines from managers for different link types can be told
     * apart.
     */
    private val logTag = "AccioWork-RCManager-${linkType.name}"
    private val chatFlowTag = "AccioWork-ChatFlow"
    private val wsClient = WsClient(linkType)
    private var connectJob: Job? = null
    private val peerCache = linkedMapOf<String, Long>()
    private val generation = AtomicLong(0)
    private val requestCounter = AtomicLong(0)

    /**
     * Only VPS links send heartbeat ids and listen for pongs; the raw-frame fallback is installed
     * for every link type. Init blocks and property initializers run in textual order, so the
     * properties declared below are not yet set when this block runs.
     */
    init {
        if (linkType == RcLinkType.VPS) {
            wsClient.heartbeatIdProvider = { recordPingId() }
            wsClient.jsonMessageListener = { handlePong(it) }
        }
        wsClient.jsonFallbackListener = { handleRawFrame(it) }
    }

    private val commandService = RemoteCommandService(linkType)
    private val pairingService = RcPairingService(linkType)
    private val vpsSessionService = VpsSessionService(linkType)
    private val eventHub = RemoteEventHub(linkType)
    private val seqWindowRegistry = SeqWindowRegistry()
    private val seqWindow = RemoteSeqFeatureFlags()
    private val contextStore = SeqMetricsReporter()
    private val conversationStore = ConversationStore()
    /**
     * Declared after seqWindowRegistry, seqWindow and contextStore, which it takes as arguments,
     * so those are already initialized here.
     */
    private val seqGate = SeqGate(
        windowRegistry = seqWindowRegistry,
        missingSeqFetcher = ::fetchMissingSeqs,
        onGapConfirmed = ::completeRequestGap,
        onPendingReset = ::discardPendingRequest,
        onTrackingCleared = { clearPendingState() },
        onSequenceConfirmed = ::markRequestRecovered,
        seqWindow = seqWindow,
        statsSink = contextStore,
        isRequestPending = ::isRequestPending,
    )
    private var vpsDeviceId: Long? = null
    private var sessionId: String? = null
    @Volatile private var bindingSessionId: String? = null
    @Volatile private var connectJob2: Job? = null
    private var job: Job? = null
    @Volatile private var lastActivityMs: Long = 0
    private var keepAliveJob: Job? = null
    private var sessionJob: Job? = null
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others launched in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val recoveryScheduler = object : Scheduler {
        // The returned Job is the handle; cancelling it before the delay elapses means the block
        // never runs.
        override fun postDelayed(delayMs: Long, block: () -> Unit) = scope.launch {
            delay(delayMs)
            block()
        }

        // Handles that are not a Job are ignored without error.
        override fun cancel(handle: Any) {
            (handle as? Job)?.cancel()
        }
    }
    /**
     * Created on first access, not at construction.
     */
    private val gapRecovery = lazy { createGapRecovery() }
    private val pendingCommands = ConcurrentHashMap<String, CompletableDeferred<SeqCommandResult>>()
    private val pendingHints = ConcurrentHashMap<String, CompletableDeferred<SeqHintResult>>()
    private val pendingPull = lazy { createPendingPullController() }
    private val attemptCounter = AtomicLong(0)
    private val reconciling = AtomicBoolean(false)
    @Volatile private var reconcileJob: Job? = null
    private val readyTrace = AtomicReference<VpsReadyTrace?>(null)
    private val terminalSnapshot = AtomicReference<VpsReadyTerminalSnapshot?>(null)
    private val pendingAction = AtomicReference<(() -> Unit)?>(null)
    private val networkListener = WsNetworkMonitor.Listener { resetTransportState() }

    /**
     * Runs after every property above is initialized. The network listener is registered with the
     * shared WsNetworkMonitor, not with this instance.
     */
    init {
        wsClient.eventListener = { message, reason -> onControlIgnored(message, reason) }
        wsClient.sandboxActiveListener = { handleSandboxActive(it) }
        wsClient.openListener = { onWsReconnected() }
        WsNetworkMonitor.addListener(networkListener)
        eventHub.setListener { handleHubEvent(it) }
    }

    private val recoveryState = MutableStateFlow(VpsRecoveryState())
    val recoveryState2: StateFlow<VpsRecoveryState> = recoveryState.asStateFlow()

    private var probeJob: Job? = null
    private val sandboxObservation = AtomicReference<VpsSandboxObservation?>(null)
    private val currentEpoch = AtomicLong(0L)
    private val connectionCycle = AtomicLong(-1L)

    private var targetDeviceId: String? = null
    private var workSpace: AccioWorkSpaceVO? = null

    private var lastCycleId: String? = null
    private var lastConversationId: String? = null
    @Volatile private var cycleJob: Job? = null
    @Volatile private var readinessJob: Job? = null
    @Volatile private var activeRequestId: String? = null
    @Volatile private var activeRequestId2: String? = null
    @Volatile private var spaceSnapshot: RemoteSpaceSnapshot? = null
    @Volatile private var sandboxStatus: VpsSandboxStatus? = null

    var onDeviceUnpaired : (() -> Unit)? = null
    var retryAction : (() -> Unit)? = null
    var onCancel : (() -> Unit)? = null
    var snapshotListener : ((RemoteSpaceSnapshot?) -> Unit)? = null
    var onSandboxStatus : ((VpsSandboxStatus?) -> Unit)? = null

    private var connectionEpoch: Long = 0L
    @Volatile private var reconcileJob2: Job? = null
    private var connectCycleId: String = ""
    private var prepareRequestId: String = ""
    private var connectReason: String = ""
    private val connectGuard = AtomicBoolean(false)
    private val lock = Any()
    /**
     * Starts true, so the binding counts as stale until something sets it false.
     */
    private val bindingStale = MutableStateFlow(true)
    private val status = lazy { createFilePreviewController() }
    private val auxiliaryController = lazy { createAuxiliaryController() }

    /**
     * Returns a fresh id for the outgoing heartbeat and records the requestCounter value at send
     * time, so the matching pong can report which counter value it answers.
     */
    private fun recordPingId(): String {
        val value = UUID.randomUUID().toString()
        // recordPingId and handlePong both lock peerCache, so an insert with eviction never
        // interleaves with a lookup. The map keeps insertion order, so keys.first() is the oldest
        // id; the fifth ping evicts the first.
        synchronized(peerCache) {
            peerCache[value] = requestCounter.get()
            // Keep only the most recent ping ids; drop the oldest entries.
            while (peerCache.size > 4) {
                val v = peerCache.keys.first()
                peerCache.remove(v)
            }
        }
        return value
    }

    private fun handlePong(frame: JSONObject) {
        val payload = frame.getJSONObject("payload") ?: return
        val requestId = payload.getString("requestId")
        // Frames that are not pongs, or that have a missing or blank requestId, are dropped.
        if ("pong" != payload.getString("type") || requestId.isNullOrBlank()) {
            return
        }

        val value: Long?
        synchronized(peerCache) {
            // Removing the entry makes each pong count once: a duplicate pong, or one whose id was
            // already evicted or never recorded, gets null and is ignored.
            value = peerCache.remove(requestId)
        }
        value?.let {
            // allowStale is true because the pong answers an older ping; the counter value stored
            // at send time goes in as clientEpoch.
            snapshotFromResult(
                space = payload.getJSONObject("space"),
                allowStale = true,
                clientEpoch = value,
            )
        }
    }

    private fun completeAttempt(
        result: String,
        interruptedCycleId: String,
        target: Ref.ObjectRef<ConnectAttemptResult>,
        callback: ((ConnectAttemptResult) -> Unit)?,
    ): ConnectAttemptResult {
        val trace = buildAttemptResult(
            result = result,
            interruptedCycleId = interruptedCycleId,
        )
        // The result is written to the shared ref before the guard is released, so anything that
        // sees the guard cleared also sees the result.
        target.element = trace
        // The guard is released before the callback runs, so the callback observes no attempt in
        // progress.
        connectGuard.set(false)
        callback?.invoke(trace)
        return trace
    }

    private fun isTrackedRequest(
        key: String?,
        flag: Boolean,
        requestId: String,
    ): Boolean = conversationStore.isTracked(key, requestId, flag)

    private fun onControlIgnored(
        message: WsMessage,
        reason: WsControlIgnoreReason,
    ) {
        // Only stale events on a VPS link are handled; any other message that is not a
        // SessionStatus is dropped.
        if (linkType != RcLinkType.VPS || reason != WsControlIgnoreReason.STALE_EVENT) {
            return
        }

        onSessionStatusMessage(message = message as? WsMessage.SessionStatus ?: return)
    }

    companion object Companion {
        private val LOCK = Any()
        private var lastEpochSeen: Long = 0L

        private const val REASON_RECONNECT = "reconnect"
        private const val REASON_RECOVERY = "recovery"
        private const val REASON_READINESS_REPAIR = "readiness_repair"
        private const val PREPARE_RESPONSE = "prepare_response"
        private const val WEBSOCKET = "websocket"
        private const val STATUS_QUERY = "status_query"
        private const val SANDBOX_STATUS = "sandbox_status"
        private const val REASON_TERMINAL_LANDED = "terminal_landed"
        private const val PROBE_READY_RECOVERY = "ready_recovery_probe"

        /**
         * A sentinel value, not a duration.
         */
        private const val NO_TIMEOUT = -1L

        private const val STALE_TRACE_SUPERSEDED = "stale_trace_superseded"
        private const val FAIL = "fail"

        private const val NO_ACTIVE_TRACE = "no_active_trace"
        private const val CYCLE_ID_MISMATCH = "cycle_id_mismatch"
        private const val PREPARE_REQUEST_ID_MISMATCH = "prepare_request_id_mismatch"

        private const val PREPARE_SESSION = "prepare_session"

        private const val WS_CONNECT = "ws_connect"
        const val SANDBOX_WARMING = "sandbox_warming"

        private const val REMOTE_CONTROL_TAG = "accio_remote_control"

        private const val KEEP_ALIVE_INTERVAL_KEY = "vps_keep_alive_interval_seconds"
        /**
         * 300_000 ms = 5 minutes; CONNECT_TIMEOUT_MS is 2 minutes, LONG_TIMEOUT_MS 3 minutes and
         * RECOVERY_TIMEOUT_MS 20 minutes.
         */
        private const val FIVE_MINUTES_MS = 300_000L
        private const val SHORT_TIMEOUT_MS = 5_000L
        private const val CONNECT_TIMEOUT_MS = 120_000L
        private const val RECOVERY_TIMEOUT_MS = 1_200_000L
        private const val RETRY_DELAY_MS = 30_000L
        private const val FIFTEEN_SECONDS_MS = 15_000L
        private const val LONG_TIMEOUT_MS = 180_000L
        private const val ACK_TIMEOUT_MS = 8_000L
    }
}
