/*
 * Drives one remote-control link, PC or VPS, over a WebSocket client. It sends commands and chat
 * frames, and routes each incoming frame either into a sequence gate that orders frames and
 * recovers gaps, or straight to a frame dispatcher. For VPS it also prepares, connects, restarts
 * and keeps alive a sandbox session. Incoming traffic flows from startMessageObserving into the
 * two handleWsMessage overloads, and gap and pending-pull recovery fetch over the socket first,
 * then by command. Shared state is guarded by generations and compare-and-set: requestCounter
 * voids stale space answers, readyTrace holds the one open ready trace, and activeRecoveryJob is
 * the single connect slot.
 */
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
import com.galnetra.work.sdk.aichat.ws.seq.Outcome as SeqCommandResult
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
import unnamed.ConversationStore
import unnamed.WsFrameDispatcher as RemoteEventHub
import unnamed.SeqHintResult
import unnamed.SeqMetricsReporter
import com.galnetra.work.sdk.aichat.remote.workspace.FilePreviewController
import com.galnetra.work.sdk.aichat.remote.workspace.RcWorkspaceClient
import com.galnetra.work.sdk.aichat.ws.seq.PendingPullController
import android.alibaba.member.base.MemberInterface
import android.os.SystemClock
import com.galnetra.work.sdk.aichat.model.Attachment
import com.galnetra.work.sdk.aichat.remote.model.AgentHubInstallJobCommandParams
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandOutcome
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.sdk.aichat.store.RequestStore
import com.galnetra.work.sdk.aichat.ws.seq.SeqLog
import com.galnetra.work.sdk.auth.ConnectorSelection
import kotlin.Result
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.isActive
import unnamed.DplLogger
import unnamed.WsFrameDispatcher
import com.galnetra.work.sdk.aichat.ws.seq.PullIdleWait
import java.util.LinkedHashMap
import unnamed.RangeFetchResult as PullGapResult
import unnamed.RangeFetchCodec
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.aichat.ws.seq.Outcome as PullPendingResult
import com.alibaba.fastjson.JSON
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import com.galnetra.work.sdk.aichat.ws.seq.Outcome as SeqOutcome
import unnamed.ConversationIds.isValidConversationId
import com.galnetra.work.sdk.aichat.remote.model.RcConnectionToken
import com.galnetra.work.sdk.aichat.remote.model.RcTrustPair
import com.galnetra.work.sdk.aichat.remote.model.VpsSessionStatus
import com.galnetra.work.sdk.aichat.remote.model.PcCapability
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import unnamed.TargetChangeChecker
import unnamed.WsUrlBuilder
import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import com.galnetra.work.sdk.aichat.remote.model.SpacePayloadParser
import com.galnetra.work.sdk.aichat.remote.telemetry.WorkTelemetry
import com.galnetra.work.sdk.aichat.remote.model.VpsPrepareSession
import com.galnetra.work.sdk.aichat.remote.model.VpsReadyTraceTakeResult
import com.galnetra.work.sdk.aichat.remote.model.VpsUploadSignature
import unnamed.Logger2
import com.galnetra.work.sdk.aichat.remote.model.MissingRemoteSpaceException
import kotlinx.coroutines.NonCancellable
import com.galnetra.work.sdk.aichat.remote.model.RcAuthRequest
import com.galnetra.work.sdk.aichat.ws.seq.SeqEvent
import com.galnetra.work.sdk.aichat.ws.seq.Outcome as SeqResponse
import com.alibaba.fastjson.JSONArray
import com.taobao.orange.OrangeConfig
import unnamed.AgentCatalogChangedPayload as DecodedFrame
import unnamed.VpsReadyRecoveryPolicy
import unnamed.WorkspaceRuntimeTracker
import com.galnetra.work.sdk.aichat.remote.model.AgentPluginBindingWire
import com.galnetra.work.sdk.aichat.remote.model.AgentPluginBindings
import com.galnetra.work.sdk.aichat.ws.seq.GapRecoveryController
import kotlin.Lazy
import android.widget.Toast
import com.galnetra.android.app.R
import com.galnetra.work.sdk.aichat.ws.seq.Outcome as PullResult
import com.alibaba.android.sourcingbase.SourcingBase
import kotlinx.coroutines.flow.SharedFlow
import unnamed.NetworkState
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessageType
import unnamed.SeqRange
import com.galnetra.work.sdk.aichat.remote.command.RemoteCommandService.Companion.DEFAULT_TIMEOUT_MS
import unnamed.RemoteContext
import unnamed.AgentCatalogChangedPayload
import unnamed.RequestState
import unnamed.VpsFailureStagePolicy
import com.galnetra.work.sdk.aichat.remote.model.AgentInstallTargetMeta
import com.galnetra.work.sdk.aichat.remote.workspace.PreparedPreview
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import unnamed.logError
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.cancel
import com.galnetra.work.sdk.aichat.remote.model.PluginInstallCommandParams

// This part of the RemoteControlManager class holds the seq recovery observing and
// sweep helpers, the WebSocket chat send path, keep-alive and agent queries.
// Used members defined with the rest of the class:
//   fun isVps(): Boolean
//   fun isAgentEnabled(): Boolean
//   fun getKeepAliveIntervalMillis(): Long
//   fun getActiveSessionId(): String?
//   fun sendText(text: String): Boolean
//   suspend fun sendCommand(method: String, params: Map<String, Any?>, timeoutMs: Long): Result<RemoteCommandResponse>
//   suspend fun sendCommandOutcome(method: String, params: Map<String, Any?>, timeoutMs: Long): RemoteCommandOutcome
//   fun runOnSerialQueue(block: () -> Unit)
//   fun onSeqRecoveryConnectionState(state: WsConnectionState)
//   fun setSessionId(sessionId: String?)
//   val pendingPull: PendingPullController
//   val gapRecovery: GapRecoveryController
//   private val pendingPullController: PendingPullController
//   private val gapRecoveryController: GapRecoveryController
//   private val seqStateStore: SeqStateStore
/**
 * Remote Control Manager
 *
 * Each instance manages a WS connection ([WsClient]) for one [RcLinkType] target
 * and exposes the public command API.
 */
/**
 * 远控管理器
 *
 * 负责单条远控链路的消息分发、命令发送与连接恢复。
 */
/**
 * RC (远程控制) 连接管理核心，包含 ws 连接、状态聚合、重连调度等
 */
class RemoteControlManager(
    private val linkType: RcLinkType,
) {
    /**
     * Result of finding the VPS device and session a call can use. DeviceSession carries both ids,
     * and Skipped carries a short reason and the exception to fail with. resolveKeepAliveTarget
     * and the warm-up both return it, and settle() counts any Skipped warm-up as not ready.
     */
    sealed class Outcome {
        class DeviceSession(
            val deviceId: Long,
            val sessionId: String,
        ) : Outcome()

        /**
         * skipReason is free text for logs. resolveKeepAliveTarget uses labels such as
         * ws_disconnected or the two ids, while the warm-up puts the error code there.
         */
        class Skipped(
            val skipReason: String,
            val error: RemoteCommandException,
        ) : Outcome()
    }

    /**
     * Pairs a frame's parsed JSON object with its raw text for the seq gate. Either may be null;
     * with a null json, handleWsMessage never offers the frame to the gate and passes it straight
     * to the dispatcher.
     */
    class ParsedPayload(
        val json: JSONObject?,
        val rawJson: String?,
    ) {
        companion object {
            /**
             * Shared empty instance; empty() returns this same object rather than building a new
             * one.
             */
            val EMPTY = ParsedPayload(null, null)

            fun empty(): ParsedPayload = EMPTY
        }
    }

    /**
     * The tag carries the link type name, so PC and VPS managers log under different tags.
     */
    private val logTag = "AccioWork-RCManager-${linkType.name}"
    private val chatFlowTag = "AccioWork-ChatFlow"
    /**
     * One socket client per manager, built for this manager's link type; every send and every
     * connection-state read goes through it.
     */
    private val wsClient = WsClient(linkType)
    private var connectJob: Job? = null
    /**
     * Outstanding ping ids, each mapped to the requestCounter value at the moment it was sent. The
     * map keeps insertion order, which recordPingId relies on to drop the oldest id, and reset()
     * empties it.
     */
    private val peerCache = linkedMapOf<String, Long>()
    /**
     * Connection epoch returned by getConnectionEpoch and folded into buildLogKey. Only reset()
     * increments it, so a plugin-binding call started before a reset fails its key check
     * afterwards.
     */
    private val generation = AtomicLong(0)
    /**
     * Space generation. resetSpace and reset increment it, and pong answers, device.status answers
     * and PC token fetches taken under an older value are dropped. The same object is the monitor
     * that those checks and the resets hold, so a check cannot interleave with a reset.
     */
    private val requestCounter = AtomicLong(0)

    /**
     * VPS heartbeats double as space queries: each heartbeat gets a ping id from recordPingId, and
     * handlePong reads the answer. On both links, frames given to the client's JSON fallback
     * listener are treated as possible space snapshots.
     */
    init {
        if (linkType == RcLinkType.VPS) {
            wsClient.heartbeatIdProvider = { recordPingId() }
            wsClient.jsonMessageListener = { handlePong(it) }
        }
        wsClient.jsonFallbackListener = { onSpaceSnapshotFrame(it) }
    }

    private val commandService = RemoteCommandService(linkType)
    internal val pairingService = RcPairingService(linkType)
    internal val vpsSessionService = VpsSessionService(linkType)
    /**
     * Frame dispatcher for everything the seq gate does not take; sendFrame also feeds it the
     * frames the gate releases.
     */
    private val eventHub = RemoteEventHub(linkType)
    /**
     * Per-request seq windows, shared by the gate, gap recovery, the pending-pull callbacks and
     * the periodic sweep.
     */
    private val seqWindowRegistry = SeqWindowRegistry()
    private val seqWindow = RemoteSeqFeatureFlags()
    private val contextStore = SeqMetricsReporter()
    private val conversationStore = ConversationStore()
    /**
     * The gate's callbacks reach gapRecovery and pendingPull, which are lazy and themselves take
     * seqGate or its registry. Neither controller is built until the gate first calls back, so
     * constructing the gate does not need them to exist yet.
     */
    private val seqGate = SeqGate(
        windowRegistry = seqWindowRegistry,
        onDeliver = ::sendFrame,
        onGapDetected = { requestId, afterFinal -> gapRecovery.markFinal(requestId, afterFinal) },
        onWindowComplete = ::onRequestFinished,
        onWindowsReset = { resetSeqControllers() },
        onRequestFrame = { requestId, deliveredTo -> pendingPull.onFrameReceived(requestId, deliveredTo) },
        flags = seqWindow,
        metrics = contextStore,
    )
    /**
     * Device id of the applied VPS session; null until applyVpsSession runs. The keep-alive loop
     * ends when it is null.
     */
    private var vpsDeviceId: Long? = null
    /**
     * VPS session id, set by applyVpsSession and setSessionId. It is cleared when keep-alive
     * reports the sandbox not running and when retryVps starts over. updateSessionId writes
     * currentSessionId, a separate field.
     */
    private var sessionId: String? = null
    @Volatile private var bindingSessionId: String? = null
    @Volatile private var connectJob2: Job? = null
    private var job: Job? = null
    /**
     * Elapsed-realtime time of the last routed socket frame or hub dispatch. pullGapViaWebSocket
     * passes it to PullIdleWait to judge whether the link has gone quiet.
     */
    @Volatile private var lastActivityMs: Long = 0
    /**
     * The VPS keep-alive loop. startVpsKeepAlive and stopVpsKeepAlive are synchronized on the
     * manager, so replacing it and cancelling it cannot interleave.
     */
    private var keepAliveJob: Job? = null
    /**
     * Holds the seq-window sweep loop that startSeqWindowSweep launches; destroy and cancelActive
     * cancel it.
     */
    private var sessionJob: Job? = null
    /**
     * Everything the manager launches runs here. SupervisorJob keeps one failed child from
     * cancelling the others, and Main.immediate runs a launch made from the main thread without a
     * dispatch hop. destroy cancels the scope, after which new launches no longer run.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Scheduler for the recovery controllers. postDelayed returns the launched Job as its handle,
     * which is why cancel casts the handle back to Job and ignores anything else.
     */
    private val recoveryScheduler = object : Scheduler {
        override fun postDelayed(delayMs: Long, block: () -> Unit) = scope.launch {
            delay(delayMs)
            block()
        }

        override fun cancel(handle: Any) {
            (handle as? Job)?.cancel()
        }
    }
    private val gapRecovery by lazy { createGapRecovery() }
    /**
     * Pull-pending waits keyed by pull id. They are completed by a pullPending.result event, by
     * handlePullResponse after a command reply, or with DEFAULT by destroy and cancelActive.
     */
    private val pendingCommands = ConcurrentHashMap<String, CompletableDeferred<SeqCommandResult>>()
    /**
     * Seq-hint waits keyed by hint id, completed through completeHint; awaitSeqHintResult removes
     * its entry when it returns normally.
     */
    private val pendingHints = ConcurrentHashMap<String, CompletableDeferred<SeqHintResult?>>()
    private val pendingPull by lazy { createPendingPullController() }
    private val attemptCounter = AtomicLong(0)
    /**
     * True while a reconcileVpsStatus job runs, so at most one reconcile is in flight.
     */
    private val reconciling = AtomicBoolean(false)
    @Volatile private var reconcileJob: Job? = null
    /**
     * The one open VPS ready trace, or null. Every writer swaps it by compare-and-set, so two
     * callers updating or finishing the same trace cannot both succeed with stale data.
     */
    private val readyTrace = AtomicReference<VpsReadyTrace?>(null)
    /**
     * Cleared whenever beginReadyCycle opens a new trace.
     */
    private val terminalSnapshot = AtomicReference<VpsReadyTerminalSnapshot?>(null)
    /**
     * At most one connect or retry parked while offline. skipIfOffline sets it, and
     * resumeAfterNetworkRecovery claims it by compare-and-set, so it runs at most once.
     */
    private val pendingAction = AtomicReference<(() -> Unit)?>(null)
    /**
     * Registered with the network monitor during construction and removed only by destroy.
     */
    private val networkListener = WsNetworkMonitor.Listener { resumeAfterNetworkRecovery() }

    /**
     * Wires the client's callbacks to this manager and subscribes to network changes. From here on
     * the network monitor holds the manager until destroy removes the listener.
     */
    init {
        wsClient.ignoredMessageListener = { message, reason -> onControlIgnored(message, reason) }
        wsClient.sandboxActiveListener = { onSandboxStatusMessage(it) }
        wsClient.openListener = { onSocketConnected() }
        WsNetworkMonitor.addListener(networkListener)
        eventHub.setListener { handleHubEvent(it) }
    }

    /**
     * Recovery phase and reason for the VPS link. An ACTIVE status, retryVps, destroy and
     * cancelActive reset it to defaults; restart paths set RESTARTING and FAILED.
     */
    private val recoveryState = MutableStateFlow(VpsRecoveryState())
    val recoveryState2: StateFlow<VpsRecoveryState> = recoveryState.asStateFlow()

    private var probeJob: Job? = null
    /**
     * Last sandbox status applied, with the currentEpoch value at that time and, for ACTIVE only,
     * its source. onVpsReadyRecovered compares that epoch with vpsConnectionEpoch.
     */
    private val sandboxObservation = AtomicReference<VpsSandboxObservation?>(null)
    /**
     * Epoch stamped into sandbox observations, and required by queryVpsSessionStatus when a caller
     * passes requiredConnectionEpoch.
     */
    private val currentEpoch = AtomicLong(0L)
    private val connectionCycle = AtomicLong(-1L)

    /**
     * Target device id as text, to which every command and frame is addressed. sendCommandDetailed
     * fails at once while it is null, and a PC subscription is refused while it is blank.
     */
    private var targetDeviceId: String? = null
    /**
     * Workspace parsed from the last applied device.status answer; resetSpace and reset clear it.
     */
    private var workSpace: AccioWorkSpaceVO? = null

    private var lastCycleId: String? = null
    private var lastConversationId: String? = null
    @Volatile private var cycleJob: Job? = null
    @Volatile private var readinessJob: Job? = null
    /**
     * Connection cycle id of the running 30-second ready watchdog. cancelCycle only cancels when a
     * given id matches it, and onStreamFinished clears it when a finished request id equals it.
     */
    @Volatile private var activeRequestId: String? = null
    /**
     * Last space snapshot stored by snapshotFromResult; resetSpace and reset clear it.
     */
    @Volatile private var spaceSnapshot: RemoteSpaceSnapshot? = null
    /**
     * Last sandbox status applied by handleVpsSandboxStatus, or set to OFFLINE by keep-alive
     * errors. Keep-alive only starts, or resolves a target, while it is ACTIVE.
     */
    @Volatile private var sandboxStatus: VpsSandboxStatus? = null

    /**
     * Called after a DEVICE_UNPAIRED command error and on a DeviceUnpaired message.
     */
    private var onDeviceUnpaired : (() -> Unit)? = null
    /**
     * Run when the device reports itself offline. The VPS state observer sets it to reconnect
     * after an abnormal close and clears it once the socket is connected again.
     */
    var retryAction : (() -> Unit)? = null
    /**
     * Run when the session is kicked, after the seq state is cleared.
     */
    var onCancel : (() -> Unit)? = null
    private var snapshotListener : ((RemoteSpaceSnapshot) -> Unit)? = null
    /**
     * Called with each applied sandbox status while the manager's monitor is held.
     */
    var onSandboxStatus : ((VpsSandboxStatus?) -> Unit)? = null

    /**
     * Read under the manager's monitor by queryVpsSessionStatus and switchSpace; a change between
     * sending and answering marks the answer stale.
     */
    private var connectionEpoch: Long = 0L
    @Volatile private var reconcileJob2: Job? = null
    private var connectCycleId: String = ""
    private var prepareRequestId: String = ""
    private var connectReason: String = ""
    private val connectGuard = AtomicBoolean(false)
    /**
     * Monitor held while applyWorkSpaceResponse swaps workSpace.
     */
    private val lock = Any()
    /**
     * Whether plugin bindings were fetched under an older connection key. It starts true,
     * refreshBindingStale recomputes it and markSessionReady clears it.
     */
    private val bindingStale = MutableStateFlow(true)
    /**
     * Lazy handle to filePreviewController, read by filePreviewController().
     */
    private val status = lazy { createFilePreviewController() }
    private val auxiliaryController = lazy { createAuxiliaryController() }

    /**
     * Issues a random ping id and records the current requestCounter under it. Because the map
     * keeps insertion order, keys.first() is the oldest id. After ids a to e are sent, adding e
     * makes five entries and a is dropped, so a late pong for a finds nothing and is ignored.
     */
    private fun recordPingId(): String {
        val value = UUID.randomUUID().toString()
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

    /**
     * Handles a pong. The payload type must be pong and carry a requestId that is still
     * outstanding. The id is removed under the map's monitor, so a second pong with the same id
     * finds nothing. A known id whose recorded generation still matches stores the payload's space
     * as a snapshot.
     */
    private fun handlePong(frame: JSONObject) {
        val payload = frame.getJSONObject("payload") ?: return
        val requestId = payload.getString("requestId")
        if ("pong" != payload.getString("type") || requestId.isNullOrBlank()) {
            return
        }

        val value: Long?
        synchronized(peerCache) {
            value = peerCache.remove(requestId)
        }
        value?.let {
            // A pong whose counter value stored at send time no longer matches the current
            // counter answers a ping sent before a reset, and is dropped.
            synchronized(requestCounter) {
                if (it != requestCounter.get()) return
                // Because requestCounter is still held, a concurrent resetSpace cannot bump the
                // generation between the check and the store.
                snapshotFromResult(
                    source = payload.getJSONObject("space"),
                )
            }
        }
    }

    /**
     * Callback handed to prepareSession. It opens a ready cycle, or starts the next attempt of the
     * open one, with result as its trigger and interruptedCycleId as its next action. The context
     * is put into target first, so prepareVpsSession can report a failure or an abandonment
     * against it; then connectGuard is cleared and the caller's callback runs.
     */
    private fun completeAttempt(
        result: String,
        interruptedCycleId: String,
        target: Ref.ObjectRef<RemoteContext?>,
        callback: ((RemoteContext) -> Unit)?,
    ): RemoteContext {
        val trace = beginReadyCycle(
            trigger = result,
            nextAction = interruptedCycleId,
        )
        target.element = trace
        connectGuard.set(false)
        callback?.invoke(trace)
        return trace
    }

    private fun isTrackedRequest(
        key: String?,
        flag: Boolean,
        requestId: String,
    ): Boolean = conversationStore.isTracked(key, requestId, flag)

    /**
     * Only stale sandbox-status events on VPS matter: reportStaleEvent asks for the real status to
     * confirm them. Other ignored messages, and any message on PC, are dropped.
     */
    private fun onControlIgnored(
        message: WsMessage,
        reason: WsControlIgnoreReason,
    ) {
        if (linkType != RcLinkType.VPS || reason != WsControlIgnoreReason.STALE_EVENT) {
            return
        }

        reportStaleEvent(message = message as? WsMessage.SandboxStatusChanged ?: return)
    }


    /**
     * PC target of the last connectPcOnMain, as device id text; a token fetch that finishes after
     * it changed is discarded.
     */
    private var connectionCycleId: String? = null
    @Volatile
    private var prepareJob: Job? = null
    @Volatile
    private var readyWaitJob: Job? = null
    @Volatile
    private var statusPollJob: Job? = null
    @Volatile
    private var pendingSessionId: String? = null
    private var lastKeepAliveAt: Long = 0L
    private var targetDeviceUtdid: String? = null
    @Volatile
    private var pcVersion: String? = null
    private var onConnected: (() -> Unit)? = null
    private var onDisconnected: (() -> Unit)? = null
    private var onReady: (() -> Unit)? = null
    private var onSandboxStatusChanged: ((VpsSandboxStatus) -> Unit)? = null
    private var workspaceRoot: String? = null
    private var workspace: AccioWorkSpaceVO? = null
    private var workspaceId: String? = null
    @Volatile
    private var readySource: String? = null

    /**
     * Id of the running ready check, -1 when none; onReadyCheckDone frees it only if it still
     * holds that id.
     */
    private val readyCheckId = AtomicLong(-1L)

    val workspaceClient: RcWorkspaceClient by lazy {
        RcWorkspaceClient()
    }

    /**
     * Built on first use, with filePreview (the file.download command with a 30 s timeout) as its
     * fetcher.
     */
    internal val filePreviewController: FilePreviewController by lazy {
        FilePreviewController(linkType, workspaceClient, this::filePreview)
    }

    /**
     * Returns the same lazily built controller.
     */
    private fun createFilePreviewController(): FilePreviewController = filePreviewController

    class ParsedFrame(val json: JSONObject?, val rawJson: String?) {
        companion object {
            val EMPTY = ParsedFrame(null, null)
        }
    }

    /**
     * Statuses pushed over the socket never trigger a restart on OFFLINE; only status queries that
     * ask for it do.
     */
    private fun onSandboxStatusMessage(message: WsMessage.SandboxStatusChanged) {
        if (linkType == RcLinkType.VPS) {
            handleVpsSandboxStatus(message.payload.status, "websocket", false, message.payload.sessionId)
        }
    }

    /**
     * On socket open for VPS, transport and session are marked ready, which clears bindingStale.
     * Keep-alive is then tried; it starts only if the sandbox is already ACTIVE and a session id
     * is known.
     */
    private fun onSocketConnected() {
        if (linkType == RcLinkType.VPS) {
            markTransportReady("websocket")
            markSessionReady("websocket")
            startVpsKeepAlive()
        }
    }

    /**
     * A cancelled pull ends the request's pending pull and drops its gap chains.
     */
    private fun onPullCancelled(requestId: String) {
        pendingPull.onRequestEnded(requestId)
        gapRecovery.cancelChains(listOf(requestId))
    }

    /**
     * A request that stops being active is marked final for gap recovery; one still active is
     * marked not final.
     */
    private fun onRequestStateChanged(requestId: String, active: Boolean) {
        gapRecovery.markFinal(requestId, !active)
    }

    // 优先取 payload，缺失时回退到 data
    private fun onSpaceSnapshotFrame(frame: JSONObject) {
        // The snapshot may sit under payload or under data. It is stored with no revision check
        // and without requiring a VPS identity; a VPS account is required only on the VPS link.
        val payload = frame.getJSONObject("payload")
        snapshotFromResult(payload ?: frame.getJSONObject("data"), false, null, linkType == RcLinkType.VPS)
    }

    /**
     * The gate completed the request's window. The pending pull and gap chains are dropped, and if
     * the ready watchdog key equals this request id it is cleared.
     */
    private fun onRequestFinished(requestId: String, finalSeq: Int) {
        pendingPull.onRequestEnded(requestId)
        gapRecovery.cancelChains(listOf(requestId))
        onStreamFinished(requestId, finalSeq)
    }

    /**
     * When the gate resets all windows, both controllers drop everything they tracked.
     */
    private fun resetSeqControllers() {
        gapRecovery.clearAll()
        pendingPull.resetAll()
    }

    /**
     * Asks for a pull only while connected; while disconnected a gap requests nothing here.
     */
    private fun onSeqGap(requestId: String, seq: Int) {
        if (isConnected()) {
            pendingPull.requestPull(requestId)
        }
    }

    // 未完成时释放本次 ready 检查占位
    private fun onReadyCheckDone(checkId: Long, completed: Boolean) {
        if (!completed) {
            // Compare-and-set keeps a newer check's id: only the id this check claimed is
            // released.
            readyCheckId.compareAndSet(checkId, -1L)
        }
    }

    // 两个时间戳都有效时返回差值
    private fun elapsedBetween(end: Long, start: Long): Long? {
        // A zero timestamp means that step was never reached, so no duration is given; end 1250
        // and start 1200 give 50.
        if (end > 0L && start > 0L) {
            return end - start
        }
        return null
    }

    // trace 属于当前连接周期，且 session 未定或一致时视为匹配
    private fun matchesReadyTrace(cycleId: String?, sessionId: String?, trace: VpsReadyTrace): Boolean {
        // Without a cycle id nothing matches.
        if (cycleId != null && trace.connectionCycleId == cycleId) {
            val traceSessionId = trace.sessionId
            // A blank or PENDING_INIT session on the trace counts as not yet known and matches any
            // session; otherwise the ids must be equal.
            if (traceSessionId.isNullOrBlank() || trace.sessionId == "PENDING_INIT" ||
                trace.sessionId == sessionId
            ) {
                return true
            }
        }
        return false
    }


    sealed class SessionResolution {
        class Skipped(val skipReason: String, val error: RemoteCommandException) : SessionResolution()

        class Resolved(val deviceId: Long, val sessionId: String) : SessionResolution()
    }

    private var lastActivityAtMs: Long = 0L
    private var pairedDeviceId: Long? = null

    var onSessionReady: (() -> Unit)? = null
    var onSessionClosed: (() -> Unit)? = null
    var onSpaceSnapshotChanged: ((RemoteSpaceSnapshot) -> Unit)? = null

    private val _readyFlow = MutableStateFlow(false)

    /**
     * Five minutes (300 000 ms) between sweeps.
     */
    private val seqWindowSweepIntervalMs = 5 * 60 * 1000L

    /**
     * Starts the sweep and, once, a collector that freezes and thaws recovery with the socket.
     * distinctUntilChangedBy keys on whether the state is Connected, so Connecting, then
     * Reconnecting, then Disconnected gives one callback. A StateFlow delivers its current value
     * first, so the controllers are set correctly as soon as observing starts.
     */
    fun startSeqRecoveryStateObserving() {
        // Called before the probeJob check; the sweep has its own guard, so it stays single.
        startSeqWindowSweep()
        if (probeJob?.isActive == true) return
        probeJob = scope.launch {
            wsClient.connectionState
                .distinctUntilChangedBy { it is WsConnectionState.Connected }
                .collect { state -> onSeqRecoveryConnectionState(state) }
        }
    }

    /** Gap recovery and pending pulls run only while the socket is connected. */
    fun onSeqRecoveryConnectionState(state: WsConnectionState) {
        // Every state other than Connected, including Connecting, freezes both controllers.
        if (state is WsConnectionState.Connected) {
            gapRecovery.unfreeze()
            pendingPull.thaw()
        } else {
            gapRecovery.freeze()
            pendingPull.freeze()
        }
    }

    // Periodically prunes seq state and drops stale seq windows with their recovery and pull state.
    private fun startSeqWindowSweep() {
        // Only one sweep loop runs. The delay comes first, so the first sweep happens five minutes
        // after start.
        if (sessionJob?.isActive == true) return
        sessionJob = scope.launch {
            while (isActive) {
                delay(seqWindowSweepIntervalMs)
                // runOnSeqGateThread launches on the manager scope, so the registry, the gate and
                // the pull controller are touched on the same dispatcher as the rest of the seq
                // handling.
                runOnSeqGateThread {
                    val evicted = seqWindowRegistry.closeStale()
                    if (evicted.isNotEmpty()) {
                        SeqLog.get().i("[manager] sweep_stale_windows count=${evicted.size} rids=$evicted")
                        gapRecovery.cancelChains(evicted)
                        // Each evicted id is dropped from gap recovery, the gate and pending pulls
                        // together, so no part keeps state for a window the registry closed.
                        for (rid in evicted) seqGate.forgetRequest(rid)
                        pendingPull.dropAll(evicted)
                    }
                }
            }
        }
    }

    // Answers a stored pending request as cancelled, in the form its mode expects.
    fun sendStoredRequest(requestId: String): Boolean {
        // The mode stored with the request picks the reply shape, and a request not in the store
        // counts as chat. fields, palette and form get an empty answers map, video_generate gets
        // an unconfirmed reply, and anything else gets an ask-user reply with empty text; all are
        // marked cancelled.
        val stored = RequestStore.findRequest(requestId)
        val message = when (stored?.mode ?: "chat") {
            "fields", "palette", "form" -> WsMessage.createAskUserAnswersResponse(
                requestId = requestId,
                answers = emptyMap(),
                cancelled = true,
                targetDeviceId = targetDeviceId,
                mode = stored?.mode ?: "chat"
            )
            "video_generate" -> WsMessage.createVideoGenerateResponse(
                requestId = requestId,
                confirmed = false,
                cancelled = true,
                targetDeviceId = targetDeviceId
            )
            else -> WsMessage.createAskUserResponse(
                requestId = requestId,
                text = "",
                cancelled = true,
                targetDeviceId = targetDeviceId
            )
        }
        // The request leaves the store only if the socket accepted the frame, so a failed send can
        // be tried again.
        val sent = sendText(message)
        if (sent) {
            RequestStore.removeRequest(requestId)
        }
        return sent
    }

    /**
     * Agent catalogue page. Like every sendCommand wrapper, it fails at once while no target
     * device is set.
     */
    suspend fun getAgentList(pageIndex: Int, pageSize: Int, language: String): Result<RemoteCommandResponse> {
        return sendCommand("agent.list", mapOf("pageIndex" to pageIndex, "pageSize" to pageSize, "language" to language))
    }

    /**
     * Result form of the install status; the Outcome form also keeps the request id.
     */
    suspend fun getAgentInstallStatus(jobId: String): Result<RemoteCommandResponse> {
        return getAgentInstallStatusOutcome(jobId).asResult()
    }

    suspend fun getAgentInstallStatusOutcome(jobId: String): RemoteCommandOutcome {
        return sendCommandOutcome("agent.install.status", AgentHubInstallJobCommandParams.status(jobId))
    }

    suspend fun getReferencedPluginIds(conversationId: String): Result<RemoteCommandResponse> {
        return sendCommand("plugin.referenced.list", mapOf("conversationId" to conversationId))
    }

    /**
     * Empty text when no workspace id is known.
     */
    fun getWorkspaceId(): String {
        return workspaceId.orEmpty()
    }

    /**
     * Sends one chat turn over the socket and returns whether the socket accepted the frame. The
     * request id joins the user id (or, when there is none, a dash-free random UUID) with the
     * current time; for example, user 42 at time 1000 gives AI_AccioWork_42_1000. The message id
     * is user-, the time and six hex chars. Both ids are reported and tracked in the hub before
     * sending. On success a VPS turn is watched for pending pulls and marked not final; on failure
     * its track session is dropped.
     */
    fun sendChatMessage(
        message: String,
        conversationId: String?,
        agentId: String?,
        attachments: List<Attachment>,
        skills: List<String>,
        model: String?,
        referencedPluginIds: List<String>,
        clientId: String?,
        path: String?,
        refCards: List<Map<String, Any?>>?,
        extraAskStartParams: Map<String, String>,
        agentName: String?,
        agentType: String?,
        conversationOptionId: String?,
        selectModelName: String?,
        selectModelNameKey: String?,
        connectorSelection: ConnectorSelection?,
        pluginBindingVersion: Int?,
    ): Boolean {
        // Blank or null agent ids become empty and are sent as null.
        val normalizedAgentId = agentId?.trim().orEmpty()
        // Reading the user id may throw; it then counts as empty and the UUID is used instead.
        val uid = runCatching { MemberInterface.getInstance().getUserId() }.getOrNull().orEmpty()
        val tid = "AI_AccioWork_${uid.ifEmpty { UUID.randomUUID().toString().replace("-", "") }}_${System.currentTimeMillis()}"
        val bizId = "user-${System.currentTimeMillis()}-${UUID.randomUUID().toString().replace("-", "").take(6)}"
        val chatStartedAtMs = SystemClock.elapsedRealtime()
        val askCid = normalizedAgentId.takeIf { it.isNotEmpty() }
        RemoteEventReporter.reportAskStart(
            linkType = linkType,
            requestId = tid,
            messageId = bizId,
            conversationId = conversationId,
            agentId = askCid,
            model = model,
            queryLength = message.length,
            attachmentCount = attachments.size,
            skillCount = skills.size,
            extra = extraAskStartParams
        )
        eventHub.beginChatTrack(
            conversationId = conversationId,
            requestId = tid,
            messageId = bizId,
            agentId = askCid,
            agentName = agentName,
            agentType = agentType
        )
        // Only logged: a turn without an agent or conversation is still sent.
        if (normalizedAgentId.isEmpty() || conversationId.isNullOrBlank()) {
            val absCid = conversationId.orEmpty()
            DplLogger.logInfo(logTag, "[CHAT_FLOW] fields_deferred linkType=$linkType cid=${absCid.ifEmpty { "none" }} agentId=${normalizedAgentId.ifEmpty { "none" }} " +
                "agentType=${agentType.orEmpty()} requestId=$tid")
        }
        eventHub.bindOutboundUserMessage(conversationId, clientId, tid, bizId)
        // While isAgentEnabled, referenced plugin ids are withheld and 2 goes in the last slot;
        // otherwise the ids are sent and the last slot is null.
        val sent = wsClient.sendMessage(
            message,
            conversationId,
            targetDeviceId,
            normalizedAgentId.takeIf { it.isNotEmpty() },
            attachments,
            skills,
            model,
            if (isAgentEnabled()) emptyList() else referencedPluginIds,
            tid,
            bizId,
            clientId,
            path,
            refCards,
            agentType,
            conversationOptionId,
            selectModelName,
            selectModelNameKey,
            connectorSelection,
            if (isAgentEnabled()) 2 else null
        )
        if (sent) {
            // Only VPS turns are tracked for pending pulls and gap recovery.
            if (isVps()) {
                pendingPull.start(tid)
                gapRecovery.markFinal(tid, false)
            }
            RemoteEventReporter.reportAskSuccess(
                linkType = linkType,
                requestId = tid,
                messageId = bizId,
                conversationId = conversationId,
                agentId = askCid,
                costTime = SystemClock.elapsedRealtime() - chatStartedAtMs
            )
        } else {
            RemoteEventReporter.reportAskFail(
                linkType = linkType,
                requestId = tid,
                messageId = bizId,
                conversationId = conversationId,
                agentId = askCid,
                errorMsg = "ws_send_failed",
                errorCode = "ws_send_failed"
            )
            eventHub.removeTrackSession(tid)
        }
        return sent
    }

    fun isVps(): Boolean = linkType == RcLinkType.VPS

    fun isAgentEnabled(): Boolean = agentBindingsSupported.value

    fun getActiveSessionId(): String? = sessionId

    fun setSessionId(sessionId: String?) {
        this.sessionId = sessionId
    }

    /**
     * Fixed at 60 s for the loop started by startVpsKeepAlive; getVpsKeepAliveIntervalMs, which
     * reads config, is a separate value.
     */
    private fun getKeepAliveIntervalMillis(): Long = 60_000L

    /**
     * Null values are removed before sending, so an optional parameter passed as null is left out
     * rather than sent as null. For example, updateConversationModel with sessionModel null sends
     * only conversationId and sessionModelDisplayName. After the filter, the unchecked cast to
     * non-null values holds.
     */
    private suspend fun sendCommandOutcome(
        event: String,
        params: Map<String, Any?> = emptyMap(),
        timeout: Long = DEFAULT_TIMEOUT_MS,
    ): RemoteCommandOutcome {
        @Suppress("UNCHECKED_CAST")
        return sendCommandDetailed(event, params.filterValues { it != null } as Map<String, Any>, timeout)
    }

    /**
     * Starts a fresh loop only on VPS, with the socket connected, the sandbox ACTIVE and a session
     * id known. Any earlier loop is cancelled first, so a repeat call restarts the timer instead
     * of stacking loops. Each round waits the interval, then calls the session service. Errors
     * naming a stopped sandbox mark it OFFLINE, clear the session and end the loop; paused ones
     * mark it OFFLINE and keep looping; others are only logged.
     */
    @Synchronized
    fun startVpsKeepAlive() {
        if (linkType != RcLinkType.VPS) return
        val connected = wsClient.connectionState.value is WsConnectionState.Connected
        if (!connected) return
        if (sandboxStatus != VpsSandboxStatus.ACTIVE) return
        if (getActiveSessionId() == null) return
        keepAliveJob?.cancel()
        val intervalMs = getKeepAliveIntervalMillis()
        DplLogger.logVerbose(logTag, "[RC_FLOW][Manager] vps_keep_alive_start intervalMs=$intervalMs sessionId=${sessionId.orEmpty()}")
        // Runs on IO; the synchronized start and stop only guard swapping the job, not the rounds
        // themselves.
        keepAliveJob = scope.launch(Dispatchers.IO) {
            while (true) {
                delay(intervalMs)
                if (!isActive) {
                    break
                }
                // A null device or session id ends the loop, so after a not-running error clears
                // the session, the next round stops even without the cancel.
                val result = vpsSessionService.keepAlive(vpsDeviceId ?: break, sessionId ?: break)
                result.onFailure { error ->
                    val message = error.message.orEmpty()
                    when {
                        message.contains("not running") ||
                            message.contains("SANDBOX_NOT_RUNNING") ||
                            message.contains("404006") -> {
                            sandboxStatus = VpsSandboxStatus.OFFLINE
                            setSessionId(null)
                            // Cancels the job running this very code; it ends at its next
                            // suspension.
                            keepAliveJob?.cancel()
                        }

                        // The session is kept here, so the loop keeps calling keep-alive every
                        // interval while the sandbox is marked OFFLINE.
                        message.contains("PAUSED") || message.contains("404004") -> {
                            sandboxStatus = VpsSandboxStatus.OFFLINE
                        }

                        else -> {
                            DplLogger.logError(logTag, "[RC_FLOW][Manager] vps_keep_alive_fail error=${error.message}")
                        }
                    }
                }.onSuccess {
                    RemoteEventReporter.reportSessionKeepAlive(linkType, sessionId)
                    DplLogger.logVerbose(logTag, "[RC_FLOW][Manager] vps_keep_alive_success")
                }
            }
        }
    }

    /**
     * Only resets the client's closing flag; it starts no connection by itself.
     */
    fun reconnectWs() {
        wsClient.resetClosingFlag()
    }

    fun reconnectWsClear(conversationId: String) {
        conversationStore.clear(conversationId)
    }

    @Volatile
    private var sandboxJob: Job? = null

    /**
     * Monitor for the workSpace writes made by resetSpace and reset.
     */
    private val spaceReady = Any()

    fun getSeqGate(): SeqGate = seqGate

    /**
     * afterSeqOf gives the last delivered seq of the request's window, or 0 when there is none, so
     * the first pull for an unseen request asks from seq 0. hasOpenGap tells the pull controller
     * whether gap recovery already tracks the request.
     */
    private fun createPendingPullController(): PendingPullController = PendingPullController(
        scheduler = recoveryScheduler,
        pull = ::pullPendingOnce,
        afterSeqOf = { requestId -> seqWindowRegistry.find(requestId)?.lastDelivered ?: 0 },
        hasOpenGap = { requestId -> gapRecovery.isTracked(requestId) },
        runOnGateThread = ::runOnSeqGateThread,
        scope = scope,
    )

    /**
     * Recovered ranges come from pullGapRange and are delivered through sendFrame, like live
     * frames. deferIfPendingPull reports an in-flight pending pull for the same request. Seq hints
     * are allowed only on VPS, matching querySeqHint, which answers null elsewhere.
     */
    private fun createGapRecovery(): GapRecoveryController = GapRecoveryController(
        registry = seqWindowRegistry,
        gate = seqGate,
        flags = seqWindow,
        metrics = contextStore,
        pull = ::pullGapRange,
        onDeliver = ::sendFrame,
        scheduler = recoveryScheduler,
        runOnGateThread = ::runOnSeqGateThread,
        scope = scope,
        deferIfPendingPull = { requestId -> pendingPull.isInflight(requestId) },
        canUseSeqHint = ::isVps,
        querySeqHint = ::querySeqHint,
    )

    // Tries the WebSocket pull first unless MTOP is forced, then falls back to MTOP.
    internal suspend fun pullGapRange(
        requestId: String,
        ranges: List<IntRange>,
        maxUnits: Int,
        maxBytes: Int,
        timeoutMs: Long,
        forceMtop: Boolean
    ): PullGapResult? {
        // pullGapViaWebSocket returns true once the request is sent, whether the window filled or
        // the wait ran out, so after a successful send there is no MTOP fallback. The result is
        // empty because the recovered frames arrive through the normal socket path into the seq
        // windows, not through this call.
        if (!forceMtop && isConnected() && pullGapViaWebSocket(requestId, ranges, maxUnits, maxBytes, timeoutMs)) {
            return PullGapResult(
                units = emptyList(),
                truncated = false,
                nextFrom = null,
                missing = emptyList(),
                null
            )
        }
        // Logged only when the socket path was allowed but was unavailable or failed to send; a
        // forced MTOP pull is not logged.
        if (!forceMtop) {
            DplLogger.logVerbose(
                logTag,
                "[recovery] pull_use_mtop rid=$requestId " +
                    "ws=${wsClient.connectionState.value} peer=${pcVersion.orEmpty().ifEmpty { "none" }} " +
                    "canPending=${isVps()}"
            )
        }
        // With no usable network neither path is tried, and the caller gets null.
        if (!WsNetworkMonitor.isNetworkUsable()) return null
        return pullGapViaMtop(requestId, ranges, maxUnits, maxBytes, timeoutMs)
    }

    /**
     * Encodes the ranges and limits, sends message.pull_range as a command, and parses the result
     * only when the command succeeded. A transport error or success false gives null.
     */
    private suspend fun pullGapViaMtop(
        requestId: String,
        ranges: List<IntRange>,
        maxUnits: Int,
        maxBytes: Int,
        timeoutMs: Long
    ): PullGapResult? {
        val body = RangeFetchCodec.buildRequestBody(
            requestId = requestId,
            ranges = ranges,
            maxUnits = maxUnits,
            maxBytes = maxBytes
        )
        return sendCommand("message.pull_range", body, timeoutMs).getOrNull()
            ?.takeIf { it.success }?.let { RangeFetchCodec.parseFetchResponse(it.data?.result) }
    }

    /**
     * Sends a pull_range frame, then checks every 50 ms whether the request's window covers all
     * the ranges. PullIdleWait ends the wait when it does, or on its idle or absolute limit.
     * lastActivityMs, refreshed by every routed frame, feeds the idle judgement. Every outcome
     * except a failed send returns true.
     */
    private suspend fun pullGapViaWebSocket(
        requestId: String,
        ranges: List<IntRange>,
        maxUnits: Int,
        maxBytes: Int,
        timeoutMs: Long
    ): Boolean {
        if (!sendText(
                WsMessage.createPullRangeRequest(
                    requestId = requestId,
                    ranges = ranges.map { SeqRange(it.first, it.last) },
                    maxUnits = maxUnits,
                    maxBytes = maxBytes,
                    targetDeviceId = targetDeviceId
                )
            )
        ) {
            DplLogger.logError(logTag, "[recovery] ws_pull_send_failed rid=$requestId")
            return false
        }
        // Both limits come from the caller's timeout. The clock is elapsed realtime, so changes to
        // the wall clock do not affect it.
        val wait = PullIdleWait(idleTimeoutMs = timeoutMs, absTimeoutMs = timeoutMs, now = { SystemClock.elapsedRealtime() })
        while (true) {
            val window = seqWindowRegistry.windowFor(requestId)
            when (wait.decide(window != null && window.covers(ranges), lastActivityMs)) {
                PullIdleWait.Decision.CONTINUE -> delay(50)
                PullIdleWait.Decision.FILLED,
                PullIdleWait.Decision.IDLE_TIMEOUT,
                PullIdleWait.Decision.ABS_TIMEOUT -> return true
            }
        }
    }

    fun sendConversationRequest(conversationId: String, agentId: String?): Boolean =
        sendText(WsMessage.createEvent("conversation.request", conversationId, targetDeviceId))

    suspend fun stopChannel(channelId: String): Result<RemoteCommandResponse> =
        sendCommand("channel.stop", mapOf("channelId" to channelId))

    /**
     * A blank agentId sends no agentId key.
     */
    suspend fun getSkillList(
        agentId: String = ""
    ): Result<RemoteCommandResponse> {
        val params = buildMap<String, Any> {
            if (agentId.isNotBlank()) put("agentId", agentId)
        }
        return sendCommand("skill.list", params)
    }

    /**
     * Created on first use and starting at isConnected(). Being shared Eagerly on the manager
     * scope, it keeps collecting until the scope is cancelled.
     */
    private val connectedState: StateFlow<Boolean> by lazy {
        wsClient.connectionState
            .map { it is WsConnectionState.Connected }
            .stateIn(scope, SharingStarted.Eagerly, isConnected())
    }

    fun observeConnected(): StateFlow<Boolean> {
        isAgentEnabled()
        return connectedState
    }

    /**
     * Arms a single 30 s watchdog for the cycle; a new call cancels the previous one. If the trace
     * is still open for this cycle after 30 s, a timeout is reported, with the stage taken from
     * how far the trace got. No session yet gives prepare_session, a WARMING sandbox gives
     * sandbox_warming, and anything else gives ws_connect. The trace itself stays open for the
     * later success or failure report.
     */
    private fun startVpsReadyTracking(connectionCycleId: String) {
        cycleJob?.cancel()
        activeRequestId = connectionCycleId
        cycleJob = scope.launch {
            kotlinx.coroutines.delay(30_000L)
            val trace = readyTrace.get() ?: return@launch
            if (trace.connectionCycleId != connectionCycleId) return@launch
            val phase =
                if (trace.sessionId == null) "prepare_session"
                else if (trace.sandboxStatus == VpsSandboxStatus.WARMING.value) "sandbox_warming"
                else "ws_connect"
            RemoteEventReporter.reportVpsReadyTimeoutFromTrace(
                linkType = linkType,
                trace = trace,
                timeoutThreshold = 30_000L,
                timeoutStage = phase,
                fallbackDeviceId = vpsDeviceId?.toString(),
                recoveryWarmingCycle = recoveryState.value.warmingCycle
            )
            // Clears the watchdog key only if no newer cycle has replaced it in the meantime.
            if (activeRequestId == connectionCycleId) {
                cycleJob = null
                activeRequestId = null
            }
        }
    }

    /**
     * Invalidates the space view. The snapshot and workspace are dropped and requestCounter is
     * bumped, so any pong or device.status answer taken under the old value is discarded. It runs
     * under requestCounter, the monitor those checks hold.
     */
    fun resetSpace() {
        synchronized(requestCounter) {
            spaceSnapshot = null
            requestCounter.incrementAndGet()
            synchronized(spaceReady) { workSpace = null }
        }
    }

    /**
     * Like resetSpace, but it also bumps the connection epoch, which changes buildLogKey and voids
     * in-flight plugin-binding calls, and it forgets outstanding ping ids.
     */
    private fun reset() {
        synchronized(requestCounter) {
            spaceSnapshot = null
            generation.incrementAndGet()
            requestCounter.incrementAndGet()
            synchronized(spaceReady) { workSpace = null }
            synchronized(peerCache) { peerCache.clear() }
        }
    }

  var lastActiveTimeMs: Long = 0L
  var currentSessionId: String? = null
  var backgroundJob: Job? = null
  private var channelId = ""

  /**
   * Result view of sendCommandOutcome; callers that need the request id use the Outcome form.
   */
  suspend fun sendCommand(
    event: String,
    params: Map<String, Any?> = emptyMap(),
    timeout: Long = DEFAULT_TIMEOUT_MS
  ): Result<RemoteCommandResponse> {
    return sendCommandOutcome(event, params, timeout).asResult()
  }

  suspend fun stopConversation(conversationId: String, agentId: String): Result<RemoteCommandResponse> {
    return sendCommand(
      "conversation.stop",
      mapOf(
        "conversationId" to conversationId,
        "agentId" to agentId,
      )
    )
  }

  /**
   * Stores the trimmed version in both channelId and pcVersion. A blank version is ignored unless
   * allowClear is set: setPcVersion never clears, while a target change in connectPcOnMain or a
   * selected device entry may. An unchanged value returns without logging.
   */
  private fun updatePcVersion(raw: String, allowClear: Boolean) {
    val normalized = raw.trim()
    if (normalized.isEmpty() && !allowClear) return
    if (normalized == channelId) return

    val previous = channelId
    channelId = normalized
    pcVersion = normalized
    DplLogger.logVerbose(logTag, "[RC_FLOW][Manager] pc_version_updated previous=${previous.ifEmpty { "none" }} version=${channelId.ifEmpty { "none" }}")
  }

  suspend fun getAgentState(agentId: String): Result<RemoteCommandResponse> {
    return sendCommand("agent.state", mapOf("agentId" to agentId))
  }

  /**
   * Asks the VPS for the request's frames after afterSeq, capped per call. The socket is tried
   * first when connected; anything but success then goes to the message.pull_pending command, if
   * the network is usable. Both paths wait on a pull id, completed by a pullPending.result event
   * or, for a command reply, by handlePullResponse. Non-VPS links answer DEFAULT at once.
   */
  internal suspend fun pullPendingOnce(
    requestId: String,
    afterSeq: Int,
    timeoutMs: Long,
  ): PullPendingResult {
    if (!isVps()) return PullPendingResult.DEFAULT
    if (isConnected()) {
      // 每次最多拉取 2000 条、4 MB
      val wsResult = awaitPullPendingResult(timeoutMs) { pullId ->
        sendText(
          WsMessage.createPullPendingRequest(
            pullId,
            requestId,
            afterSeq,
            2000,
            4194304,
            targetDeviceId,
          )
        )
      }
      if (wsResult.success) return wsResult
    }
    // The command path needs a usable network; without one the answer is DEFAULT.
    if (!WsNetworkMonitor.isNetworkUsable()) {
      return PullPendingResult.DEFAULT
    }
    // The lambda returns true when the command was accepted, which makes awaitPullPendingResult
    // wait for the pull id to be completed; false ends the wait with DEFAULT.
    return awaitPullPendingResult(timeoutMs) { pullId ->
      val response = sendCommand(
        "message.pull_pending",
        mapOf(
          "pullId" to pullId,
          "requestId" to requestId,
          "afterSeq" to afterSeq,
          "maxUnits" to 2000,
          "maxBytes" to 4194304,
        ),
        timeout = timeoutMs,
      ).getOrNull()
      if (response != null && response.success) {
        // While the socket is connected, the result is expected as a pullPending.result event, so
        // the command reply is applied only when the socket is not connected.
        if (wsClient.connectionState.value !is WsConnectionState.Connected) {
          handlePullResponse(pullId, response.data?.result)
        }
        true
      } else {
        false
      }
    }
  }

  // WS 或 HTTP 回包到达后，解析结果并记录 truncated 标志。
  private fun handlePullResponse(pullId: String, raw: Any?) {
    // Accepts the result as a JSON object, a map (null keys dropped) or JSON text. Anything else,
    // unparsable text, or a body without success is ignored, which leaves the wait to time out.
    // truncated counts only on success: success false with truncated true gives (false, false).
    val json = when (raw) {
      is JSONObject -> raw
      is Map<*, *> -> JSONObject(raw.mapNotNull { (k, v) ->
        k?.toString()?.let { it to v }
      }.toMap())
      is String -> runCatching { JSON.parseObject(raw) }.getOrNull()
      else -> null
    }
    if (json == null || !json.containsKey("success")) return
    val success = json.getBooleanValue("success")
    val truncated = success && json.getBooleanValue("truncated")
    completeCommand(pullId, PullPendingResult(success, truncated))
  }

  suspend fun getAuthQuota(): Result<RemoteCommandResponse> = sendCommand("auth.quota")

  fun getConnectionEpoch(): Long = generation.get()

  /**
   * On success, one of the listed devices is chosen and its version is stored through
   * selectDevice.
   */
  suspend fun queryPcDeviceList(trigger: String?): Result<List<RcPcDevice>> {
    return pairingService.queryPcDeviceList(trigger).onSuccess { devices -> selectDevice(devices) }
  }

    private var timestampMs: Long = 0L

    private var vpsSessionId: String? = null

    var onSessionReset: (() -> Unit)? = null

    @Volatile
    private var boundLogKey: String? = null

    /**
     * Fails at once, without contacting the service, while no target device is set. A
     * DEVICE_UNPAIRED error closes the session (stopping keep-alive, disconnecting and clearing
     * seq state) before the unpaired callback runs, so the callback sees a closed link. The
     * outcome is returned unchanged either way.
     */
    suspend fun sendCommandDetailed(event: String, params: Map<String, Any>, timeout: Long): RemoteCommandOutcome {
        val deviceId = targetDeviceId
            ?: return RemoteCommandOutcome.Failure(IllegalStateException("targetDeviceId not set"), "", 1, 0)
        val outcome = commandService.sendNewRequest(deviceId, event, params, timeout)
        val error = (outcome as? RemoteCommandOutcome.Failure)?.failure
        if (error is RemoteCommandException && error.errorCode == RemoteErrorCode.DEVICE_UNPAIRED.code) {
            DplLogger.logError(
                logTag,
                "[RC_FLOW][Manager] command_device_unpaired event=$event targetDeviceId=$deviceId requestId=${outcome.requestId} message=${error.message ?: ""}",
            )
            closeSession()
            onDeviceUnpaired?.invoke()
        }
        return outcome
    }

    /**
     * Returns `true` when the network is unusable and the caller must skip this request.
     */
    private fun skipIfOffline(entry: String, retry: (() -> Unit)?): Boolean {
        if (WsNetworkMonitor.isNetworkUsable()) {
            // Online: drop any retry kept by an earlier offline call.
            if (retry != null) pendingAction.set(null)
            return false
        }
        DplLogger.logDebug(logTag, "[RC_FLOW][Manager] ${entry}_skip_no_network")
        handleNetworkUnavailable()
        // Keep the retry only while the socket is disconnected.
        if (retry != null && wsClient.connectionState.value is WsConnectionState.Disconnected) {
            pendingAction.set(retry)
        }
        // Returning true tells the caller to stop. A parked retry later reruns the whole entry
        // point, including this check.
        return true
    }

    /**
     * Completes the pull wait for the id once. An empty id, an unknown id, or one already
     * completed changes nothing, because remove returns null, so a duplicate result event has no
     * effect.
     */
    private fun completeCommand(pullId: String, result: SeqOutcome) {
        if (pullId.isEmpty()) return
        pendingCommands.remove(pullId)?.complete(result)
    }

    suspend fun getAuthStatus(): Result<RemoteCommandResponse> = sendCommand("auth.status")

    private fun onHintResponse(hintId: String, raw: Any?) {
        completeHint(hintId, RangeFetchCodec.parseHintStatus(raw))
    }

    suspend fun getAutomationList(): Result<RemoteCommandResponse> = sendCommand("automation.list")

    /**
     * Stale when the member, the target or the connection epoch differs from the key stored in
     * boundLogKey, for example after reset() bumps the epoch.
     */
    fun refreshBindingStale(): Boolean {
        val stale = boundLogKey != buildLogKey()
        bindingStale.value = stale
        return stale
    }

    /** Asks for a seq hint, first over the socket, then as a command. */
    private suspend fun querySeqHint(requestId: String, firstSeenSeq: Int): SeqHintResult? {
        // Both attempts wait up to 5 s for a hint. A socket request that is sent but not answered
        // gives null and falls through to the command. The command call itself is given 5 s before
        // its own 5 s wait, so the worst case is about 15 s.
        if (!isVps()) return null
        if (isConnected()) {
            val viaSocket = awaitSeqHintResult(5000L) { hintId ->
                sendText(WsMessage.createSeqHintRequest(hintId, requestId, firstSeenSeq, targetDeviceId))
            }
            if (viaSocket != null) return viaSocket
        }
        if (!WsNetworkMonitor.isNetworkUsable()) return null
        return awaitSeqHintResult(5000L) { hintId ->
            val params = mapOf(
                "hintId" to hintId,
                "requestId" to requestId,
                "firstSeenSeq" to firstSeenSeq,
            )
            // The send step returns true when the command was accepted, which keeps the 5 s wait
            // open for completeHint.
            val response = sendCommand("message.seq_hint", params, 5000L).getOrNull()
            if (response != null && response.success) {
                // While connected the hint result is handled from the socket.
                if (wsClient.connectionState.value !is WsConnectionState.Connected) {
                    onHintResponse(hintId, response.data?.result)
                }
                true
            } else {
                false
            }
        }
    }

    /**
     * Nothing is sent for an invalid conversation id. A blank target is sent as null; other links
     * allow this, but PC refuses it and returns false.
     */
    private fun sendSubscription(conversationId: String, subscribe: Boolean): Boolean {
        if (!isValidConversationId(conversationId)) return false
        val current = targetDeviceId
        val deviceId = if (current.isNullOrBlank()) null else current
        if (linkType == RcLinkType.PC && deviceId == null) return false
        return sendText(
            if (subscribe) WsMessage.createObserveConversation(conversationId, deviceId)
            else WsMessage.createUnobserveConversation(conversationId, deviceId)
        )
    }

    /** Drops the link to the current target: keep-alive stopped, socket closed, seq state cleared. */
    fun closeSession() {
        stopVpsKeepAlive()
        wsClient.disconnect()
        seqGate.clearAll()
    }

    /** The network went away: gap recovery and pending pulls hold still until it is back. */
    private fun handleNetworkUnavailable() {
        gapRecovery.freeze()
        pendingPull.freeze()
    }

    /** Stops the keep-alive loop. Idempotent. */
    @Synchronized
    fun stopVpsKeepAlive() {
        if (keepAliveJob != null) {
            DplLogger.logDebug(logTag, "[RC_FLOW][Manager] vps_keep_alive_stop sessionId=${vpsSessionId ?: ""}")
        }
        keepAliveJob?.cancel()
        keepAliveJob = null
    }

    /**
     * A null result, meaning the hint could not be parsed, completes nothing, so the waiter times
     * out and gets null. An empty, unknown or already finished id is ignored.
     */
    private fun completeHint(hintId: String, result: SeqHintResult?) {
        if (hintId.isEmpty()) return
        if (result != null) {
            pendingHints.remove(hintId)?.complete(result)
        }
    }

    suspend fun getChannelList(): Result<RemoteCommandResponse> = sendCommand("channel.list")

    /**
     * Returned by queryVpsSessionStatus when its answer arrived after the connection or session
     * moved on; reconcileVpsStatus reports such results as discarded.
     */
    class StaleVpsSessionStatusException : IllegalStateException("VPS session changed while status query was in flight")

    /**
     * Captured by connectPc; its coroutine does nothing if the value changed before it ran.
     */
    private val lifecycleEpoch = AtomicLong()
    private var vpsVersion: String = ""

    suspend fun queryTrustPairList(): Result<List<RcTrustPair>> =
        pairingService.queryTrustPairList()

    /**
     * Sends `message.release` for [requestId] up to [finalSeq].
     * Fire-and-forget; failures are ignored.
     */
    private fun sendReleaseMessage(requestId: String, finalSeq: Int) {
        scope.launch {
            try {
                sendCommand(
                    "message.release",
                    mapOf(
                        "requestId" to requestId,
                        "finalSeq" to finalSeq,
                    ),
                )
            } catch (_: Throwable) {
                // Best-effort.
            }
        }
    }

    /**
     * A null id cancels whatever watchdog is running. A non-null id cancels only the watchdog of
     * that same cycle, so finishing an old cycle cannot stop a newer cycle's timeout.
     */
    private fun cancelCycle(cycleId: String?) {
        cycleId?.let {
            if (it != activeRequestId) return
        }
        cycleJob?.cancel()
        cycleJob = null
        activeRequestId = null
    }

    /**
     * PC entry point. It stops when the session is kicked and, while offline, parks this same call
     * for when the network returns. The launched coroutine fetches a token when none is given. It
     * also reads requestCounter at that moment as the epoch that the connect compares against.
     */
    fun connectPc(
        targetDeviceId: Long,
        targetDeviceUtdid: String?,
        trigger: String,
        initialConnectionToken: RcConnectionToken?,
        pcVersion: String?,
    ) {
        // Calling it on a VPS manager throws IllegalArgumentException.
        require(linkType == RcLinkType.PC) { "connectPc only on PC manager" }
        if (skipIfKicked("connect_pc") ||
            skipIfOffline("connect_pc") { connectPc(targetDeviceId, targetDeviceUtdid, trigger, initialConnectionToken, pcVersion) }
        ) return
        val epoch = lifecycleEpoch.get()
        scope.launch {
            // The lifecycle changed before this coroutine ran.
            if (lifecycleEpoch.get() != epoch) return@launch
            // A given token is used as is; otherwise a failed fetch ends the coroutine without any
            // report.
            connectPcOnMain(targetDeviceId, targetDeviceUtdid, trigger, initialConnectionToken ?: pairingService.getConnectionToken(targetDeviceId).getOrElse { return@launch }, pcVersion, requestCounter.get())
        }
    }

    fun getConnectionState(): StateFlow<WsConnectionState> {
        return wsClient.connectionState
    }

    fun getVpsSessionId(): String? = sessionId

    /** The VPS device id of the applied session; null before one is applied. */
    fun getLastSeq(): Long? = vpsDeviceId
    /**
     * Captures connectionEpoch, queries the status, then, under the same monitor, checks that the
     * epoch has not moved and, if requiredConnectionEpoch is given, that currentEpoch still equals
     * it. A passing success applies the parsed status (unknown values are skipped), and a passing
     * failure is returned as is. Java monitors are reentrant, so the synchronized block inside
     * handleVpsSandboxStatus does not deadlock here.
     */
    private suspend fun queryVpsSessionStatus(
        triggerRecoveryOnOffline: Boolean,
        requiredConnectionEpoch: Long? = null,
    ): Result<VpsSessionStatus> {
        val requestConnectionEpoch = synchronized(this) { connectionEpoch }
        var result = vpsSessionService.getSessionStatus()
        synchronized(this) {
            // Results from a superseded session or connection are reported as stale.
            if (requestConnectionEpoch == connectionEpoch &&
                (requiredConnectionEpoch == null || currentEpoch.get() == requiredConnectionEpoch)
            ) {
                if (result.isSuccess) {
                    val status = result.getOrThrow()
                    VpsSandboxStatus.fromValue(status.sandboxStatus)?.let { parsed ->
                        handleVpsSandboxStatus(
                            status = parsed,
                            statusSource = "status_query",
                            triggerRecoveryOnOffline = triggerRecoveryOnOffline,
                            sessionId = status.sessionId,
                        )
                    }
                }
            } else {
                // A result that arrives after the epoch moved, even a failure, is replaced by the
                // stale exception, so callers can tell it apart.
                result = Result.failure(StaleVpsSessionStatusException())
            }
        }
        return result
    }
    /**
     * Sends `conversation.subscribe` to start receiving agent messages for a conversation.
     */
    fun subscribeToConversation(conversationId: String): Boolean =
        sendSubscription(conversationId = conversationId, subscribe = true)

    /**
     * Fetches the connection token for [targetDeviceId].
     */
    suspend fun getConnectionToken(targetDeviceId: Long): Result<RcConnectionToken> =
        pairingService.getConnectionToken(targetDeviceId)

    /**
     * Exposes the backing mutable flow typed as StateFlow; recoveryState2 is the read-only
     * wrapper.
     */
    fun getRecoveryState(): StateFlow<VpsRecoveryState> = recoveryState

    /**
     * Returns whether the socket accepted the permission result, which is addressed to the current
     * target.
     */
    fun sendPermissionRequest(
        conversationId: String,
        agentId: String?,
        callId: String,
        userPermission: List<Map<String, Any?>>,
        messageId: String?,
        uniqueId: String?,
        ts: Long?,
        timeoutMs: Long?,
        toolName: String?,
    ): Boolean {
        val msg = WsMessage.createPermissionResult(
            conversationId,
            agentId,
            callId,
            userPermission,
            messageId,
            uniqueId,
            ts,
            timeoutMs,
            toolName,
            targetDeviceId,
        )
        return sendText(msg)
    }

    /**
     * Reads workspace.state and looks for
     * result.capabilities.conversationOptionFirstTurn.available. A failed command or any absent
     * map level gives false, and only a Boolean true counts, not the text true.
     */
    suspend fun supportsConversationOptionFirstTurn(): Boolean {
        val expectedTargetUtdid = targetDeviceId ?: return false
        // A blank target fails the check in the same way as a null one.
        if (expectedTargetUtdid.isBlank()) return false
        val status = sendCommand("workspace.state").getOrNull()
        // The target is read again after the call, so a switch during it gives false.
        if (status?.success != true || targetDeviceId != expectedTargetUtdid) return false
        val result = status.data?.result as? Map<*, *> ?: return false
        val capabilities = result["capabilities"] as? Map<*, *> ?: return false
        val conversationOptionFirstTurn = capabilities["conversationOptionFirstTurn"] as? Map<*, *> ?: return false
        return conversationOptionFirstTurn["available"] == true
    }

    /**
     * Sends `conversation.countByAgent` and returns the raw [RemoteCommandResponse].
     */
    suspend fun getConversationCountByAgent(
        type: String,
        excludeFrom: String?,
        groupBy: String?,
    ): Result<RemoteCommandResponse> {
        // A blank excludeFrom or groupBy is left out.
        val params = mutableMapOf<String, Any?>()
        params["type"] = type
        if (!excludeFrom.isNullOrBlank()) params["excludeFrom"] = excludeFrom
        if (!groupBy.isNullOrBlank()) params["groupBy"] = groupBy
        return sendCommand("conversation.countByAgent", params.toMap())
    }

    fun getConnectionKey(): String? {
        return sessionId
    }


    /**
     * Tag used by the PC connect logs; unlike logTag it does not carry the link type.
     */
    private val LOG_TAG: String = "AccioWork-RemoteControlManager"

    private var activeConversationId: String? = null


    /** 解析后的 WebSocket 消息：JSON 对象及原始文本。 */
    class ParsedWsMessage(
        val json: JSONObject?,
        val rawJson: String?
    ) {
        companion object {
            val EMPTY = ParsedWsMessage(null, null)
        }
    }

    /** VPS 会话解析结果：跳过（附原因与错误）或可用（设备 ID 与会话 ID）。 */
    sealed class VpsSessionResolution {
        class Skip(
            val skipReason: String,
            val error: RemoteCommandException
        ) : VpsSessionResolution()

        class Ready(
            val deviceId: Long,
            val sessionId: String
        ) : VpsSessionResolution()
    }

    /**
     * Reads up to maxBytes of a file under workspaceRoot, with a 30 s timeout instead of the
     * default.
     */
    suspend fun readWorkspaceFile(
        workspaceRoot: String,
        path: String,
        maxBytes: Int,
    ): Result<RemoteCommandResponse> {
        return sendCommand(
            event = "workspace.file.read",
            params = mapOf(
                "workspaceRoot" to workspaceRoot,
                "path" to path,
                "maxBytes" to maxBytes,
            ),
            timeout = 30_000L,
        )
    }

    /**
     * Decided from the link type and the PC version last stored by updatePcVersion.
     */
    fun isMessageListSupported(): Boolean {
        return PcCapability.supportsMessageListRequestState(linkType, pcVersion)
    }

    /**
     * Binds the manager to a PC target and starts at most one connect. It installs prepareAction,
     * which fetches a fresh token and URL for the client's own connects, and starts message
     * observing; both happen even when no new connect follows. The connect job then fetches a
     * token and drops it if requestCounter, the cycle id or the target changed meanwhile.
     * Otherwise it connects, or marks the client's prepare as failed.
     */
    private fun connectPcOnMain(
        targetDeviceId: Long,
        targetDeviceUtdid: String?,
        trigger: String,
        initialConnectionToken: RcConnectionToken,
        pcVersion: String?,
        epoch: Long
    ) {
        val targetIdStr = targetDeviceId.toString()
        // Compares the previous cycle id, which is the last PC target, with the new one.
        val targetChanged = TargetChangeChecker.hasTargetChanged(connectionCycleId, targetIdStr)

        if (targetChanged) {
            DplLogger.logVerbose(
                LOG_TAG, "[RC_FLOW][Manager] connect_with_token_target_changed previous=${this.targetDeviceId ?: ""} next=$targetIdStr " +
                    "ws=${wsClient.connectionState.value}"
            )
            // On a target change the running connect is cancelled and the client is told before
            // any field switches to the new target.
            connectJob?.cancel()
            connectJob = null
            wsClient.onTargetChanged()
        }

        connectionCycleId = targetIdStr
        updateTargetDeviceId(targetIdStr)
        updatePcVersion(pcVersion.orEmpty(), targetChanged)
        wsClient.trackingDeviceId = this.targetDeviceId
        wsClient.deviceUtdid = targetDeviceUtdid
        DplLogger.logInfo(
            LOG_TAG,
                "[RC_FLOW][Manager] connect_with_token_start targetDeviceId=$targetDeviceId targetDeviceUtdid=${targetDeviceUtdid.orEmpty()} " +
                "pcVersion=${this.pcVersion.orEmpty().ifEmpty { "none" }} ws=${wsClient.connectionState.value} " +
                "currentAppDeviceId=${wsClient.currentAppDeviceId.orEmpty()}"
        )
        // Throws SESSION_KICKED or NETWORK_ERROR before any token fetch; the URL is paired with
        // the access token it was built with.
        wsClient.prepareAction = {
            if (wsClient.reconnectSuppressed) {
                throw RemoteCommandException(RemoteErrorCode.SESSION_KICKED)
            }
            if (!WsNetworkMonitor.isNetworkUsable()) {
                throw RemoteCommandException(RemoteErrorCode.NETWORK_ERROR)
            }
            val sessionId = getRemoteSessionId()
            val tok = pairingService.getConnectionToken(targetDeviceId).getOrThrow()
            wsClient.currentAppDeviceId = targetDeviceId.toString()
            WsUrlBuilder.buildRcWsUrl(tok.connectionToken.orEmpty(), sessionId) to sessionId
        }
        startMessageObserving()

        val wsState = wsClient.connectionState.value
        // A connect already running, or a socket that is connected, connecting or reconnecting,
        // means no second attempt starts.
        if (connectJob?.isActive == true) return
        if (wsState is WsConnectionState.Connected) return
        if (wsState is WsConnectionState.Connecting) return
        if (wsState is WsConnectionState.Reconnecting) return
        // Created lazily and stored in connectJob before start, so connectJob already names this
        // job when its body runs.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            if (skipIfKicked("connect_pc_token")) return@launch
            val (ts, tokenResult) = withContext(Dispatchers.Main) {
                connectPcTokenPair(
                    initialConnectionToken = initialConnectionToken,
                    targetDeviceId = targetDeviceId,
                )
            }
            // A cancel that arrived during the token fetch stops the job here, before the checks.
            coroutineContext.ensureActive()
            // 取 token 期间连接周期或目标设备已变化时，丢弃本次结果
            if (requestCounter.get() != epoch
                || connectionCycleId != targetIdStr
                || this@RemoteControlManager.targetDeviceId != targetIdStr
            ) {
                return@launch
            }

            tokenResult.onSuccess { freshToken ->
                wsClient.currentAppDeviceId = targetDeviceId.toString()
                val wsUrl = WsUrlBuilder.buildRcWsUrl(freshToken.connectionToken.orEmpty(), ts)
                RemoteEventReporter.reportWsConnect(
                    linkType = linkType,
                    deviceId = targetDeviceId.toString(),
                    trigger = trigger,
                )
                wsClient.connect(wsUrl, ts)
            }.onFailure { error ->
                val rc = error as? RemoteCommandException
                RemoteEventReporter.reportWsConnectFail(
                    linkType = linkType,
                    deviceId = targetDeviceId.toString(),
                    errorCode = rc?.errorCode,
                    errorMsg = error.message,
                )
                DplLogger.logError(
                    LOG_TAG,
                        "[RC_FLOW][Manager] connect_with_token_token_failed targetDeviceId=$targetDeviceId errorCode=${rc?.errorCode ?: ""} " +
                        "retryAfter=${rc?.retryAfterSeconds ?: 0L} message=${error.message.orEmpty()}\n${error.stackTraceToString()}"
                )
                val message = error.message ?: "Fetch connection token failed"
                // Without a RemoteCommandException or a code, the client is marked with
                // NETWORK_ERROR.
                val markCode = rc?.errorCode?.let { RemoteErrorCode.fromCode(it) } ?: RemoteErrorCode.NETWORK_ERROR
                wsClient.markPrepareFailed(message, markCode)
            }
        }.also { connectJob = it }
        job.start()
    }

    /**
     * Status query with no epoch requirement; stale answers still fail with
     * StaleVpsSessionStatusException.
     */
    suspend fun getVpsSessionStatus(
        triggerRecoveryOnOffline: Boolean
    ): Result<VpsSessionStatus> {
        return queryVpsSessionStatus(triggerRecoveryOnOffline)
    }

    fun unsubscribeFromConversation(conversationId: String): Boolean {
        return sendSubscription(conversationId, subscribe = false)
    }


    // ============================================================
    //  连接类型和身份
    // ============================================================

    // ============================================================
    //  连接状态
    // ============================================================

    suspend fun switchSpace(target: AppSpaceId, force: Boolean): Result<RemoteSpaceSnapshot> = runCatching {
        // VPS only. Sends space.switch for the personal space when teamId is null, otherwise for
        // the team. If the target or connectionEpoch changed meanwhile, the answer is voided by a
        // CancellationException, which runCatching catches and returns as a failed Result. The
        // switch also fails on a failed command, a result whose success is false or "false", no
        // valid space, a space other than the target, or a snapshot that could not be stored.
        if (linkType != RcLinkType.VPS) error("PC space cannot be switched by the App")
        val activeTarget = targetDeviceId
        val activeEpoch = connectionEpoch
        val params = mutableMapOf<String, Any?>("force" to force, "reason" to "app-mobile")
        if (target.teamId == null) params["kind"] = "personal" else params["teamId"] = target.teamId
        val response = sendCommand("space.switch", params).getOrThrow()
        if (activeTarget != targetDeviceId || activeEpoch != connectionEpoch) {
            throw CancellationException("Space switch connection or App context changed")
        }
        if (!response.success) error("${response.code ?: ""}: ${response.message ?: "Space switch failed"}")
        val rejected = response.data?.result as? Map<*, *>
        val success = rejected?.get("success")
        // Text is compared ignoring case, so a result with success "FALSE" and code X fails with
        // "X: Space switch failed".
        if (rejected != null && ((success == false) || success?.toString()?.equals("false", true) == true)) {
            val code = rejected["code"] ?: "EXECUTION_ERROR"
            val message = rejected["message"] ?: "Space switch failed"
            error("$code: $message")
        }
        val switched = SpacePayloadParser.snapshot(response.data?.result)
            ?: error("Space switch returned no valid space")
        if (switched.identity != target) error("Remote space differs from selected space")
        // Stores the snapshot and notifies the listener. A null here fails the switch even though
        // switched was parsed above.
        if (snapshotFromResult(response.data?.result) == null) {
            error("VPS space switch returned no valid space")
        }
        switched
    }

    /**
     * Public form of a space refresh with the default trigger.
     */
    fun refresh() = requestSnapshot()

    /** Asks the device for its current space now: a ping whose pong carries the space snapshot. */
    private fun requestSnapshot(trigger: String = "refresh"): Boolean {
        // The answer arrives as a pong, which handlePong accepts only while the ping id is among
        // the four newest and requestCounter has not moved. The return value says whether the
        // socket accepted the ping, not whether a snapshot came back.
        DplLogger.logVerbose(logTag, "[RC_FLOW][Manager] space_snapshot_request trigger=$trigger")
        val frame = JSONObject().apply {
            put("type", WsMessageType.HEARTBEAT.value)
            put("payload", JSONObject().apply {
                put("type", "ping")
                put("requestId", recordPingId())
            })
        }
        return sendText(frame.toJSONString())
    }

    /**
     * Details of one conversation, addressed to the current target.
     */
    suspend fun getConversationDetail(conversationId: String): Result<RemoteCommandResponse> {
        val params = mapOf<String, Any?>("conversationId" to conversationId)
        return sendCommand("conversation.detail", params)
    }

    /**
     * Runs at most one reconcile: a call while one is running returns false and queries nothing.
     * The job queries status with OFFLINE recovery allowed and bounded by requiredConnectionEpoch,
     * and emits start and result telemetry. settled is true only for a success that was not
     * discarded as stale. In finally, the flag is released only if reconcileJob is still this job,
     * and onSettled always runs, also on cancellation.
     */
    private fun reconcileVpsStatus(
        reason: String,
        ignoredSandboxStatus: String,
        sessionId: String,
        requiredConnectionEpoch: Long?,
        onSettled: ((Boolean) -> Unit)? = null,
    ): Boolean {
        if (!reconciling.compareAndSet(false, true)) return false
        // Lazy, so that reconcileJob already holds the job before its body reads it back as self.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            val self = coroutineContext[Job]
            var settled = false
            try {
                WorkTelemetry.emitEvent("vps_status_reconcile", mapOf("rcLinkType" to linkType.name, "stage" to "start", "ignoredReason" to reason, "ignoredSandboxStatus" to ignoredSandboxStatus, "connectionCycleId" to wsClient.connectionCycleId, "prepareRequestId" to wsClient.prepareRequestId, "vpsSessionId" to sessionId))
                val result = queryVpsSessionStatus(true, requiredConnectionEpoch)
                val discarded = result.exceptionOrNull() is StaleVpsSessionStatusException
                settled = result.isSuccess && !discarded
                WorkTelemetry.emitEvent("vps_status_reconcile", mapOf("rcLinkType" to linkType.name, "stage" to "result", "result" to if (result.isSuccess) "success" else "failure", "sandboxStatus" to result.getOrNull()?.sandboxStatus, "errorCode" to (result.exceptionOrNull() as? RemoteCommandException)?.errorCode, "discardedByEpoch" to discarded.takeIf { it }, "connectionCycleId" to wsClient.connectionCycleId, "prepareRequestId" to wsClient.prepareRequestId))
            } finally {
                if (reconcileJob === self) {
                    reconcileJob = null
                    reconciling.set(false)
                }
                onSettled?.invoke(settled)
            }
        }
        reconcileJob = job
        job.start()
        return true
    }

    /**
     * Returns whether the client accepted the frame, not whether it was delivered.
     */
    fun sendText(text: String): Boolean = wsClient.sendText(text)

    fun refreshWithTrigger(trigger: String) = requestSnapshot(trigger)

    suspend fun getConversationList(
        type: String,
        pageIndex: Int,
        pageSize: Int,
        agentId: String?,
        excludeFrom: String?,
        orderBy: String?,
        order: String?,
        path: String?,
        dateKey: String?,
    ): Result<RemoteCommandResponse> {
        // Optional filters are only sent when they carry a non-blank value
        val params = buildMap<String, Any?> {
            put("type", type)
            put("pageIndex", pageIndex)
            put("pageSize", pageSize)
            if (!agentId.isNullOrBlank()) put("agentId", agentId)
            if (!path.isNullOrBlank()) put("path", path)
            if (!dateKey.isNullOrBlank()) put("dateKey", dateKey)
            if (!excludeFrom.isNullOrBlank()) put("excludeFrom", excludeFrom)
            if (!orderBy.isNullOrBlank()) put("orderBy", orderBy)
            if (!order.isNullOrBlank()) put("order", order)
        }
        return sendCommand("conversation.list", params)
    }

    private val seqFeatureFlags = RemoteSeqFeatureFlags()

    private var lastTimestamp: Long = 0L

    private val workspaceState = Any()
    private val rcWorkspaceClient = lazy {
        RcWorkspaceClient()
    }



    /**
     * Copies the prepared session into the open trace; with no trace open it does nothing.
     * initialSandboxStatus is set only once. For example, a first prepare reporting WARMING and a
     * later one reporting ACTIVE leave WARMING as the initial status and ACTIVE as the current
     * one.
     */
    fun applyPrepareSession(session: VpsPrepareSession) {
        // Retry until the trace is updated without a concurrent change in between.
        while (true) {
            val current = readyTrace.get() ?: return
            val updated = current.copy(
                deviceId = session.vpsDeviceId.toString(),
                sessionId = session.sessionId,
                initialSandboxStatus = current.initialSandboxStatus ?: session.sandboxStatus,
                sandboxStatus = session.sandboxStatus
            )
            if (readyTrace.compareAndSet(current, updated)) return
        }
    }

    /**
     * Removes and returns the open trace only when each given id matches; a null id is not
     * checked. A mismatch leaves the trace open and reports which id differed, along with the
     * trace's actual ids. The cycle id is checked before the prepare request id. Removal is by
     * compare-and-set, so only one caller can take a given trace.
     */
    fun takeMatchingTrace(
        matchingConnectionCycleId: String? = null,
        matchingPrepareRequestId: String? = null
    ): VpsReadyTraceTakeResult {
        while (true) {
            val current = readyTrace.get() ?: return VpsReadyTraceTakeResult(dropReason = "no_active_trace")
            when {
                matchingConnectionCycleId != null && matchingConnectionCycleId != current.connectionCycleId -> {
                    return VpsReadyTraceTakeResult(
                        dropReason = "cycle_id_mismatch",
                        actualConnectionCycleId = current.connectionCycleId,
                        actualPrepareRequestId = current.prepareRequestId
                    )
                }
                matchingPrepareRequestId != null && matchingPrepareRequestId != current.prepareRequestId -> {
                    return VpsReadyTraceTakeResult(
                        dropReason = "prepare_request_id_mismatch",
                        actualConnectionCycleId = current.connectionCycleId,
                        actualPrepareRequestId = current.prepareRequestId
                    )
                }
            }
            if (readyTrace.compareAndSet(current, null)) {
                return VpsReadyTraceTakeResult(trace = current)
            }
        }
    }

    /**
     * Removes the trace as well, exactly as takeMatchingTrace does, and drops the reason when
     * nothing is taken.
     */
    fun getMatchingTrace(
        matchingConnectionCycleId: String? = null,
        matchingPrepareRequestId: String? = null
    ): VpsReadyTrace? {
        return takeMatchingTrace(matchingConnectionCycleId, matchingPrepareRequestId).trace
    }

    /** A connect request met an operation already running: logged and reported, nothing started. */
    private fun notifyStateChange(trigger: String, reason: String) {
        // Nothing else changes state; the caller decides whether to wait on the running operation.
        DplLogger.logInfo(logTag, "[RC_FLOW][Manager] connect_skipped trigger=$trigger reason=$reason")
        WorkTelemetry.emitEvent("vps_connect_skipped", mapOf("rcLinkType" to linkType.name, "trigger" to trigger, "reason" to reason))
    }

    /** When [job] ends by cancellation, the connect asked for with [trigger] runs after all. */
    private fun trackJobCancel(job: Job, trigger: String) {
        // Any CancellationException, such as cancelVpsConnectJobs stopping the job, reruns
        // connectVps with the trigger; a normal end or another failure does nothing.
        job.invokeOnCompletion { cause ->
            if (cause is CancellationException) scope.launch { connectVps(trigger) }
        }
    }

    /** The link stopped at the login gate at [stage]. */
    private fun reportConnectionGate(stage: String, trigger: String) {
        DplLogger.logVerbose(logTag, "[RC_FLOW][Manager] connection_gate stage=$stage trigger=$trigger")
        WorkTelemetry.emitEvent("vps_connection_gate", mapOf("rcLinkType" to linkType.name, "stage" to stage, "trigger" to trigger))
    }

    /** Asks the device for its current space; [onRequestId] learns the command's request id. */
    private suspend fun querySpace(onRequestId: ((String) -> Unit)?): Result<RemoteCommandResponse> {
        // The request id is handed out before the outcome is converted, so callers can log it even
        // for a failure.
        val outcome = sendCommandOutcome("space.current")
        onRequestId?.invoke(outcome.requestId)
        return outcome.asResult()
    }

    /**
     * VPS entry point. It stops when kicked, parks itself while offline, and reports a login gate
     * when the account is not ready. Next it installs the prepare step and observers, and returns
     * if the socket is connected, connecting or reconnecting. Otherwise, on the main scope, it
     * either yields to an operation in flight (rerunning after it only if that one ends cancelled
     * and resumeAfterInFlight is set) or starts connectVpsJob as the new activeRecoveryJob.
     */
    @JvmOverloads
    fun connectVps(trigger: String, resumeAfterInFlight: Boolean = false) {
        require(linkType == RcLinkType.VPS) { "connectVps only on VPS manager" }
        if (skipIfKicked("connect_vps")) return
        if (skipIfOffline("connect_vps") { connectVps(trigger, resumeAfterInFlight) }) return
        if (!isVpsSessionSupported()) {
            reportConnectionGate("connect_entry", trigger)
            Logger2.logVerbose(logTag, "[RC_FLOW][Manager] connect_vps_skip_login_not_ready ws=${wsClient.connectionState.value}")
            return
        }
        connectGuard.set(false)
        // Installed before the state check, so the client's prepare step and the observers are in
        // place even when a connect is already under way.
        ensureVpsConnectPrepared()
        val currentState = wsClient.connectionState.value
        if (currentState is WsConnectionState.Connected ||
            currentState is WsConnectionState.Connecting ||
            currentState is WsConnectionState.Reconnecting
        ) return
        scope.launch {
            val active = vpsInFlightJob()
            if (active != null) {
                notifyStateChange(trigger, "connection_operation_inflight")
                if (resumeAfterInFlight) trackJobCancel(active, trigger)
                return@launch
            }
            // Created lazily so the job is registered before it starts running.
            val job = scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
                connectVpsJob(trigger)
            }
            activeRecoveryJob = job
            job.start()
        }
    }

    /**
     * Asks for the real status, with the event's status and session id, through isCommandAllowed;
     * nothing happens unless the link is VPS and connected.
     */
    fun reportStaleEvent(message: WsMessage.SandboxStatusChanged) {
        isCommandAllowed("stale_event", message.payload.status.value, message.payload.sessionId)
    }

    /**
     * Applies the session without OFFLINE recovery, then connects with a URL built from the
     * session's ws URL and connection token plus the member's access token. The keep-alive tried
     * inside applyVpsSession does nothing until the socket is connected; onSocketConnected starts
     * it then.
     */
    fun connectVpsWebSocket(session: VpsPrepareSession, trigger: String) {
        applyVpsSession(session, allowRecoveryOnOffline = false)
        val wsToken = getAccessToken()
        Logger2.logInfo(
            logTag,
            "[RC_FLOW][Manager] connect_vps_ws_connect vpsDeviceId=${session.vpsDeviceId} sessionId=${session.sessionId} sandboxStatus=${session.sandboxStatus} trigger=$trigger"
        )
        RemoteEventReporter.reportWsConnect(
            linkType = linkType,
            deviceId = session.vpsDeviceId.toString(),
            trigger = trigger,
            connectionCycleId = wsClient.connectionCycleId,
            prepareRequestId = wsClient.prepareRequestId,
            sessionId = session.sessionId,
            0
        )
        val wsUrl = WsUrlBuilder.buildWsUrl(
            serverWsUrl = session.wsUrl,
            connectionToken = session.connectionToken,
            accessToken = wsToken
        )
        wsClient.connect(wsUrl, wsToken)
    }

    suspend fun getWorkspaceList(
    ): Result<RemoteCommandResponse>{
         return sendCommand("workspace.list")
    }

    /**
     * One page of a conversation's messages of the given chat type.
     */
    suspend fun getConversationMessages(
        conversationId: String,
        chatType: String,
        pageIndex: Int,
        pageSize: Int,
    ): Result<RemoteCommandResponse>
    {
        val params = mapOf(
                "conversationId" to conversationId,
                "chatType" to chatType,
                "pageIndex" to pageIndex,
                "pageSize" to pageSize
            )
             return sendCommand("conversation.messages", params)


    }

    suspend fun toggleAgentWorking(
        agentId: String,
        working: Boolean,
    ): Result<RemoteCommandResponse> {
        val params = mapOf(
            "agentId" to agentId,
            "working" to working
        )
       return sendCommand("agent.toggle_working", params)

    }

    suspend fun toggleAutomation(
        automationId: String,
        enabled: Boolean,
    ): Result<RemoteCommandResponse> {
        val params = mapOf(
            "automationId" to automationId,
            "enabled" to enabled
        )
      return sendCommand("automation.toggle", params)

    }

    /**
     * Delegates to the session service; it does not use targetDeviceId.
     */
    suspend fun getVpsUploadSignature(
        conversationId: String,
        requestId: String,
        fileName: String,
    ): Result<VpsUploadSignature> {
        return vpsSessionService.getUploadSignature(
            conversationId,
            requestId,
            fileName
        )
    }

    /**
     * Asks the gateway for the VPS session status on behalf of [method] and applies the answer when
     * it still belongs to [expectedSessionId] and [expectedEpoch]. False when no query was sent.
     */
    private fun isCommandAllowed(
        method: String,
        status: String? = null,
        sessionId: String? = null,
        expectedSessionId: String? = sessionId,
        expectedEpoch: Long? = null,
        onResult: ((Boolean) -> Unit)? = null,
    ): Boolean {
        // On PC or while disconnected it sends nothing and returns false, which lets
        // onVpsReadyRecovered release its probe slot.
        if (linkType != RcLinkType.VPS || !isConnected()) return false
        DplLogger.logVerbose(logTag, "[RC_FLOW][Manager] status_query method=$method status=${status ?: "none"}")
        scope.launch {
            // A stale or failed query ends here silently, so onResult is not called.
            val answer = queryVpsSessionStatus(false, expectedEpoch).getOrNull() ?: return@launch
            // An answer for a session other than the expected one is ignored.
            if (expectedSessionId != null && answer.sessionId != expectedSessionId) return@launch
            // An unknown status value also ends here silently, so onResult is not called.
            val current = VpsSandboxStatus.fromValue(answer.sandboxStatus) ?: return@launch
            handleVpsSandboxStatus(current, method, false, answer.sessionId)
            // onResult learns whether the fresh status is ACTIVE, after that status has been
            // applied.
            onResult?.invoke(current == VpsSandboxStatus.ACTIVE)
        }
        return true
    }

    /**
     * VPS only. Without an open trace it runs the ready-recovery decision. With a trace that is
     * not yet ACTIVE, or ACTIVE but without a source, it queries status for the trace's session.
     * An ACTIVE trace with a source needs nothing, and PC does nothing.
     */
    fun requestStatusQuery(
        reason: String
    ) {
        if (linkType == RcLinkType.VPS) {
            val trace = readyTrace.get()
            if (trace == null) {
                onVpsReadyRecovered("status_query")
                return
            }
            if (trace.sandboxStatus != VpsSandboxStatus.ACTIVE.value || trace.activeSource == null) {
                isCommandAllowed(
                    reason,
                    sessionId = trace.sessionId
                )
                return
            }
        }

    }

    @JvmName("getRcWorkspaceClient")
    fun getWorkspaceClient(): RcWorkspaceClient = rcWorkspaceClient.value

    fun getWorkSpace(): AccioWorkSpaceVO? = synchronized(workspaceState) { workSpace  }
    fun getConnectionCycleId(): String = vpsVersion


    /**
     * Control messages for the link. Sandbox status is applied without OFFLINE recovery. Device
     * unpaired and session kicked clear the seq state before their callbacks, and device offline
     * runs retryAction. All other message types do nothing here.
     */
    fun handleWsMessage(msg: WsMessage) {
        when (msg) {
            is WsMessage.SandboxStatusChanged -> {
                DplLogger.logVerbose(this.logTag, "[RC_FLOW][Manager] sandbox_status_message status=${msg.payload.status.value} vpsDeviceId=${this.vpsDeviceId ?: 0L}")
                handleVpsSandboxStatus(msg.payload.status, "websocket", false, sessionId = msg.payload.sessionId)
            }

            is WsMessage.DeviceUnpaired -> {
                DplLogger.logInfo(this.logTag, "[RC_FLOW][Manager] device_unpaired_message targetDeviceId=${this.targetDeviceId ?: ""} payloadDevice=${msg.payload.deviceId} payloadTarget=${msg.payload.targetDeviceId ?: ""}")
                seqGate.clearAll()
                onDeviceUnpaired?.invoke()
            }

            is WsMessage.DeviceOfflineNotify -> {
                // Text ids win when not blank; otherwise the payload's numeric ids are logged.
                val offlineDeviceId = msg.payload.deviceIdText.takeIf { !it.isBlank() }
                    ?: msg.payload.deviceId
                val offlineTargetDeviceId = msg.payload.targetDeviceIdText.takeIf { !it.isBlank() }
                    ?: msg.payload.targetDeviceId
                DplLogger.logInfo(this.logTag, "[RC_FLOW][Manager] device_offline_message targetDeviceId=${this.targetDeviceId ?: ""} payloadDevice=$offlineDeviceId payloadTarget=$offlineTargetDeviceId")
                retryAction?.invoke()
            }

            is WsMessage.SessionKicked -> {
                DplLogger.logInfo(this.logTag, "[RC_FLOW][Manager] session_kicked_message targetDeviceId=${this.targetDeviceId ?: ""} payloadTarget=${msg.payload.targetDeviceIdText ?: ""}")
                seqGate.clearAll()
                onCancel?.invoke()
            }

            else -> Unit
        }
    }

    /**
     * Writes the status into the open trace and records the current warming cycle. activeSource
     * survives only for ACTIVE, so a later WARMING or OFFLINE clears it; emitReadyTrace and
     * requestStatusQuery both read that field. With no open trace nothing changes.
     */
    fun updateReadyTrace(status: VpsSandboxStatus, source: String?) {
        while (true) {
            val currentTrace = readyTrace.get() ?: return
            val nextTrace = currentTrace.copy(
                sandboxStatus = status.value,
                activeSource = source.takeIf { status == VpsSandboxStatus.ACTIVE },
                warmingCycle = recoveryState.value.warmingCycle
            )
            if (readyTrace.compareAndSet(currentTrace, nextTrace)) return
        }
    }

    /**
     * Reports the trace as cancelled; a null reason is sent as empty text.
     */
    fun logReadyTrace(
        trace: VpsReadyTrace,
        terminalReason: String?
    ) {
        RemoteEventReporter.reportVpsReadyCancelFromTrace(
            linkType = linkType,
            trace = trace,
            reason = terminalReason.orEmpty(),
            fallbackDeviceId = vpsDeviceId?.toString()
        )
    }

    /**
     * Connects only from Disconnected or Failed, and then returns true. Otherwise it returns false
     * and adopts the session: fully through applyVpsSession when already Connected, or only into
     * the trace while connecting. A skip event names the state, for example ws_already_connecting,
     * and a Connected socket also gets a status check.
     */
    fun tryConnectVps(session: VpsPrepareSession, trigger: String): Boolean {
        if (skipIfKicked("connect_vps_ws")) return false
        val currentState = wsClient.connectionState.value
        return when (currentState) {
            is WsConnectionState.Disconnected, is WsConnectionState.Failed -> {
                connectVpsWebSocket(session, trigger)
                true
            }
            else -> {
                val sessionAdopted = currentState is WsConnectionState.Connected
                if (sessionAdopted) {
                    applyVpsSession(session, allowRecoveryOnOffline = false)
                } else {
                    applyPrepareSession(session)
                }
                WorkTelemetry.emitEvent(
                    eventName = "vps_ws_connect_skipped",
                    params = mapOf(
                        "rcLinkType" to linkType.name,
                        "trigger" to trigger,
                        "reason" to "ws_already_${currentState::class.simpleName.orEmpty().lowercase()}",
                        "sessionAdopted" to sessionAdopted,
                        "connectionCycleId" to wsClient.connectionCycleId,
                        "prepareRequestId" to wsClient.prepareRequestId,
                        "vpsSessionId" to session.sessionId,
                    ),
                )
                if (currentState is WsConnectionState.Connected) {
                    requestStatusQuery("ws_connect_skipped")
                }
                false
            }
        }
    }

    fun getSpaceSnapshot(): RemoteSpaceSnapshot? = spaceSnapshot

    var statusJob: Job? = null

    /** Handle VPS sandbox status message from WebSocket or status check. */
    fun handleVpsSandboxStatus(
        status: VpsSandboxStatus,
        statusSource: String?,
        triggerRecoveryOnOffline: Boolean,
        sessionId: String? = null
    ) {
        // Applies a status under the manager's monitor in a fixed order. On ACTIVE the message's
        // session id is adopted first; then the status, the observation with its epoch, and the
        // callback are set. After that, ACTIVE reports the ready trace, resets recovery and starts
        // keep-alive. OFFLINE stops keep-alive and may restart the session, and WARMING stops
        // keep-alive. Each step stamps a time, and socket-sourced calls report the durations.
        val handleStartMs = SystemClock.elapsedRealtime()
        var lockAcquiredMs = 0L
        var sessionUpdatedMs = 0L
        var probeUpdatedMs = 0L
        var statePublishedMs = 0L
        var callbackReturnedMs = 0L
        // Stays false if any step throws, so the report shows that handling did not finish.
        var completed = false
        var connectionCycleId: String? = null
        try {
            synchronized(this) {
                lockAcquiredMs = SystemClock.elapsedRealtime()
                connectionCycleId = wsClient.connectionCycleId
                if (linkType == RcLinkType.VPS && status == VpsSandboxStatus.ACTIVE) {
                    // Only ACTIVE carries a session id to adopt; updateSessionId ignores blank and
                    // PENDING_INIT values.
                    updateSessionId(sessionId)
                }
                sessionUpdatedMs = SystemClock.elapsedRealtime()
                val generation = currentEpoch.get()
                sandboxStatus = status
                RemoteEventReporter.onSandboxStatusChanged(status.value)
                probeUpdatedMs = SystemClock.elapsedRealtime()
                sandboxObservation.set(
                    VpsSandboxObservation(
                        status = status,
                        activeSource = statusSource.takeIf { status == VpsSandboxStatus.ACTIVE },
                        epoch = generation
                    )
                )
                statePublishedMs = SystemClock.elapsedRealtime()
                onSandboxStatus?.invoke(status)
                callbackReturnedMs = SystemClock.elapsedRealtime()
                when (status) {
            VpsSandboxStatus.ACTIVE -> {
                updateReadyTrace(status, statusSource)
                emitReadyTrace("sandbox_status")
                onVpsReadyRecovered("sandbox_status")
                // Once the sandbox is ACTIVE, recovery goes back to the default phase with no
                // reason.
                recoveryState.value = VpsRecoveryState()
                startVpsKeepAlive()
            }
            VpsSandboxStatus.OFFLINE -> {
                stopVpsKeepAlive()
                RemoteEventReporter.invalidateGeneration()
                updateReadyTrace(status, statusSource)
                // A restart happens only when the caller asked for one and recovery has not
                // already failed, so a failed recovery is not retried from a status report.
                if (triggerRecoveryOnOffline &&
                    recoveryState.value.phase != VpsRecoveryState.Phase.FAILED
                ) {
                    restartVpsSession(REASON_RECOVERY)
                }
            }
            VpsSandboxStatus.WARMING -> {
                stopVpsKeepAlive()
                updateReadyTrace(status, statusSource)
            }
                }
                completed = true
            }
        } finally {
            val handleEndMs = SystemClock.elapsedRealtime()
            // Reported only for socket-sourced statuses, and skipped when an outer caller still
            // holds the manager's monitor.
            if (statusSource == "websocket" && !Thread.holdsLock(this)) {
                val traceFields = buildMap {
                    connectionCycleId?.let { put("connectionCycleId", it) }
                    sessionId?.takeIf { it.isNotBlank() }?.let { put("sessionId", it) }
                    put("rcLinkType", linkType.name)
                    put("sandboxStatus", status.value)
                    put("statusSource", statusSource)
                    put("handleStartMs", handleStartMs.toString())
                    put("handleEndMs", handleEndMs.toString())
                    put("costTime", (handleEndMs - handleStartMs).toString())
                    put("completed", completed.toString())
                    // Steps never reached leave zeros, which elapsedBetween turns into absent
                    // fields, so only the durations of steps actually reached appear.
                    elapsedBetween(lockAcquiredMs, handleStartMs)?.let { put("lockWaitMs", it.toString()) }
                    elapsedBetween(sessionUpdatedMs, lockAcquiredMs)?.let { put("sessionUpdateMs", it.toString()) }
                    elapsedBetween(probeUpdatedMs, sessionUpdatedMs)?.let { put("probeUpdateMs", it.toString()) }
                    elapsedBetween(statePublishedMs, probeUpdatedMs)?.let { put("statePublishMs", it.toString()) }
                    elapsedBetween(callbackReturnedMs, statePublishedMs)?.let { put("callbackMs", it.toString()) }
                    if (completed) {
                        elapsedBetween(handleEndMs, callbackReturnedMs)?.let { put("postCallbackMs", it.toString()) }
                    }
                }
                val reportNow = linkType == RcLinkType.VPS && status == VpsSandboxStatus.ACTIVE
                val summaryMessage = "sandbox_status_cost " +
                    "cycleId=${connectionCycleId.orEmpty()} " +
                    "status=${status.value} " +
                    "statusSource=$statusSource " +
                    "startMs=$handleStartMs " +
                    "endMs=$handleEndMs " +
                    "completed=$completed " +
                    "lockWaitMs=${elapsedBetween(lockAcquiredMs, handleStartMs)} " +
                    "sessionUpdateMs=${elapsedBetween(sessionUpdatedMs, lockAcquiredMs)} " +
                    "probeUpdateMs=${elapsedBetween(probeUpdatedMs, sessionUpdatedMs)} " +
                    "statePublishMs=${elapsedBetween(statePublishedMs, probeUpdatedMs)} " +
                    "callbackMs=${elapsedBetween(callbackReturnedMs, statePublishedMs)} " +
                    "postCallbackMs=${if (completed) elapsedBetween(handleEndMs, callbackReturnedMs) else null} " +
                    "acquiredMs=$lockAcquiredMs " +
                    "sessionUpdatedMs=$sessionUpdatedMs " +
                    "probeUpdatedMs=$probeUpdatedMs " +
                    "statePublishedMs=$statePublishedMs " +
                    "callbackReturnedMs=$callbackReturnedMs " +
                    "thread=${Thread.currentThread().name}"
                // Reported on IO, off the caller's thread.
                scope.launch(Dispatchers.IO) {
                    WorkTelemetry.emitEvent(
                        eventName = "vps_sandbox_status_handle_cost",
                        params = traceFields,
                    )
                    DplLogger.logInfo(logTag, summaryMessage)
                }
            }
        }
    }


    private var vpsConnectSyncJob: Job? = null

    /** First Active role-ready trace for a VPS connection cycle. */
    val vpsReadyTrace: AtomicReference<VpsReadyTrace?> = readyTrace

    /**
     * First failure snapshot recorded by recordTerminalFailure; later failures do not replace it.
     */
    internal val terminalFailureSnapshot = AtomicReference<VpsReadyTerminalSnapshot?>(null)

    var lastUpdatedAt: Long = 0L

    /**
     * Only two provider names are accepted; any other throws IllegalArgumentException before
     * anything is sent. Uses a 30 s timeout.
     */
    suspend fun refreshConnectorAuthorization(provider: String): Result<RemoteCommandResponse> {
        require(provider in setOf("alibaba", "ali1688"))
        return sendCommand(
            "connector.authorization.refresh",
            mapOf("provider" to provider),
            30_000L,
        )
    }

    suspend fun setActiveConversation(conversationId: String): Result<RemoteCommandResponse> =
        sendCommand(
            "conversation.active",
            mapOf("action" to "set", "conversationId" to conversationId),
        )

    /**
     * Claims vpsConnectSyncJob for owner if it is free; returns false while another owner holds
     * it.
     */
    private suspend fun tryAcquireVpsConnectSlot(owner: Job): Boolean {
        return withContext(Dispatchers.IO) {
            if (vpsConnectSyncJob != null) {
                false
            } else {
                vpsConnectSyncJob = owner
                true
            }
        }
    }

    /**
     * Blank optional fields are left out; an option id is nested as
     * metadata.conversationOption.optionId.
     */
    suspend fun createConversation(
        agentId: String,
        name: String,
        sessionModel: String?,
        sessionModelDisplayName: String?,
        path: String?,
        conversationOptionId: String?,
    ): Result<RemoteCommandResponse> {
        val payload = buildMap<String, Any> {
            put("agentId", agentId)
            put("name", name)
            if (sessionModel != null && sessionModel.isNotBlank()) {
                put("sessionModel", sessionModel)
            }
            if (sessionModelDisplayName != null && sessionModelDisplayName.isNotBlank()) {
                put("sessionModelDisplayName", sessionModelDisplayName)
            }
            if (path != null && path.isNotBlank()) {
                put("path", path)
            }
            if (conversationOptionId != null && conversationOptionId.isNotBlank()) {
                put("metadata", mapOf("conversationOption" to mapOf("optionId" to conversationOptionId)))
            }
        }
        return sendCommand("conversation.create", payload)
    }

    /**
     * Frees the slot only if owner still holds it. NonCancellable lets the release finish even
     * when called from a cancelled coroutine.
     */
    private suspend fun releaseVpsConnectSlot(owner: Job) {
        withContext(NonCancellable + Dispatchers.IO) {
            if (vpsConnectSyncJob === owner) {
                vpsConnectSyncJob = null
            }
        }
    }

    /** Reports the pending ready trace once, if the socket is connected and the sandbox became active. */
    private fun emitReadyTrace(readySource: String) {
        // Reports the trace only while the socket is connected and the trace is ACTIVE with a
        // source. The trace is taken by compare-and-set, so two callers cannot both report it.
        if (wsClient.connectionState.value !is WsConnectionState.Connected) {
            return
        }
        var trace: VpsReadyTrace
        do {
            trace = vpsReadyTrace.get() ?: return
            if (trace.sandboxStatus != VpsSandboxStatus.ACTIVE.value || trace.activeSource == null) {
                return
            }
        } while (!vpsReadyTrace.compareAndSet(trace, null))
        // Records the cycle that has just reported success.
        lastCycleId = trace.connectionCycleId
        RemoteEventReporter.reportVpsReadySuccessFromTrace(
            linkType,
            trace,
            readySource.orEmpty(),
            trace.activeSource ?: "",
            vpsDeviceId?.toString(),
        )
    }

    @JvmOverloads
    suspend fun getCurrentSpaceSnapshot(
        onRequestId: ((String) -> Unit)? = null,
    ): Result<RemoteSpaceSnapshot> = runCatching {
        // Throws, inside runCatching, when the target changed during the query or the command
        // failed. A payload marked unavailable gives MissingRemoteSpaceException, and any other
        // unparsable payload gives IllegalStateException. The snapshot is returned but not stored.
        val requestedTarget = targetDeviceId
        val response = querySpace(onRequestId).getOrThrow()
        // Drop the answer if the target changed while the query was in flight.
        if (requestedTarget != targetDeviceId || !response.success) {
            throw IllegalStateException("Space query was superseded or failed")
        }
        val parser = SpacePayloadParser
        parser.snapshot(response.data?.result)
            ?: if (parser.isExplicitlyUnavailable(response.data?.result)) {
                throw MissingRemoteSpaceException()
            } else {
                throw IllegalStateException("Remote device returned an invalid space")
            }
    }

    /**
     * VPS only. Keeps the first failure: the compare-and-set from null means a later failure
     * leaves the stored one in place.
     */
    private fun recordTerminalFailure(trace: VpsReadyTrace, errorCode: String, failureStage: String) {
        if (linkType != RcLinkType.VPS) {
            return
        }
        terminalFailureSnapshot.compareAndSet(
            null,
            VpsReadyTerminalSnapshot(trace, "fail", errorCode, failureStage, SystemClock.elapsedRealtime()),
        )
    }

    suspend fun setDeviceLanguage(language: String): Result<RemoteCommandResponse> =
        sendCommand("device.language.set", mapOf("language" to language))

    private var observerJob: Job? = null
    private var currentTargetDeviceId: String? = null
    // VPS 通道当前连接的设备 ID
    private var currentVpsDeviceId: Long? = null
    // 会话 ID 变化次数
    private var sessionSwitchCount = 0L
    /**
     * Compared with the epoch of the sandbox observation, and used as the probe cycle key, in
     * onVpsReadyRecovered.
     */
    private val vpsConnectionEpoch = AtomicLong(0L)
    private var vpsReadyCallback: (() -> Unit)? = null  // VPS 连接就绪回调
    private var vpsPrepareCallback: (() -> Unit)? = null

    // Seq 窗口控制器（destroy() 时清空）
    private val vpsTerminalSnapshot = AtomicReference<VpsReadyTerminalSnapshot?>(null)
    private val prepareAction = AtomicReference<(() -> Unit)?>(null)
    /**
     * Epoch of the last ready-recovery probe, -1 when free, so that one probe goes out per epoch.
     */
    private val vpsReadyRecoveryProbeCycle = AtomicLong(-1)
    // PC 链路连接代次：断开或销毁时递增
    private val pcAttemptCounter = AtomicLong(0)
    /**
     * Set on the first login-gate report, so later hits are only logged.
     */
    private val vpsConnectGuard = AtomicBoolean(false)

    /**
     * VPS ready 恢复：按决策查询权威状态，或在终态快照仍存在时上报恢复成功。
     * CAS 清空 vpsTerminalSnapshot，保证同一快照只上报一次。
     */
    private fun onVpsReadyRecovered(readySource: String) {
        // Loops until the recovery decision is acted on. The policy weighs whether a failure
        // snapshot and a trace exist, whether the socket is connected, and whether the last
        // observation is ACTIVE in the current epoch. A status query first claims the probe slot
        // for the epoch, and the slot is released if the query could not be sent. A recovery
        // report takes the snapshot by compare-and-set and is skipped if a new trace opened
        // meanwhile.
        if (linkType != RcLinkType.VPS) return
        while (true) {
            val snapshot = vpsTerminalSnapshot.get()
            val epoch = vpsConnectionEpoch.get()
            val sandbox = sandboxObservation.get()
            val decision = VpsReadyRecoveryPolicy.decide(
                snapshot != null,
                vpsReadyTrace.get() != null,
                wsClient.connectionState.value is WsConnectionState.Connected,
                sandbox?.status == VpsSandboxStatus.ACTIVE,
                sandbox?.epoch == epoch,
            )
            if (decision == VpsReadyRecoveryDecision.QUERY_AUTHORITATIVE_STATUS) {
                val probeCycle = vpsReadyRecoveryProbeCycle.get()
                // If the same epoch was already probed, or another caller took the slot first, no
                // second probe goes out.
                if (probeCycle == epoch || !vpsReadyRecoveryProbeCycle.compareAndSet(probeCycle, epoch)) return
                val probeSent = isCommandAllowed(
                    method = "ready_recovery_probe",
                    expectedSessionId = currentSessionId,
                    expectedEpoch = epoch
                ) { seqFloorAdvanced -> resetSeqBaseline(epoch, seqFloorAdvanced) }
                if (probeSent) {
                    return
                }
                // 探测未发出：释放本轮 probe 占位
                vpsReadyRecoveryProbeCycle.compareAndSet(epoch, -1L)
                return
            }
            if (decision != VpsReadyRecoveryDecision.REPORT_RECOVERED) return
            if (snapshot == null) return
            // Another caller took or replaced the snapshot, so the loop decides again with fresh
            // values.
            if (!vpsTerminalSnapshot.compareAndSet(snapshot, null)) continue
            // A new trace opened meanwhile: the snapshot is consumed, but recovery is not
            // reported.
            if (vpsReadyTrace.get() != null) return
            val terminal = snapshot.terminalType

            val trace = snapshot.trace
            DplLogger.logInfo(
                logTag,
                "[RC_FLOW][Manager] vps_ready_succ_recovered readySource=$readySource terminal=$terminal reason=${snapshot.reason} cycleId=${trace.connectionCycleId}"
            )
            // The source falls back from the trace to the observation, then to status_query.
            val activeSource = trace.activeSource ?: sandbox?.activeSource ?: "status_query"
            RemoteEventReporter.reportVpsReadyRecovered(
                linkType,
                snapshot,
                readySource,
                activeSource,
                currentVpsDeviceId?.toString(),
            )
            return
        }
    }

    fun forceReset() {
        reset()
    }

    fun setVpsReadyCallback(callback: (() -> Unit)?) {
        vpsReadyCallback = callback
    }

    // 统一会话 ID 更新入口：同步到 wsClient，并修正当前 cycle 的 ready trace 与终态快照
    private fun updateSessionId(sessionId: String?) {
        // Ignores blank and PENDING_INIT ids. The new id goes to currentSessionId and to the
        // client. If the open trace or stored failure snapshot belongs to the old cycle with an
        // unknown or old session, it is rewritten to the new id by compare-and-set. Each switch to
        // a different id counts in sessionSwitchCount.
        val sessionId = sessionId?.trim()?.takeIf { it.isNotEmpty() && it != "PENDING_INIT" } ?: return
        val oldSessionId = currentSessionId
        if (oldSessionId != sessionId) sessionSwitchCount += 1L
        val oldCycle = wsClient.connectionCycleId
        currentSessionId = sessionId
        wsClient.vpsSessionId = sessionId
        while (true) {
            val trace = vpsReadyTrace.get() ?: break
            if (!matchesReadyTrace(oldCycle, oldSessionId, trace) || trace.sessionId == sessionId) break
            if (vpsReadyTrace.compareAndSet(trace, trace.copy(sessionId = sessionId))) break
        }
        while (true) {
            val snapshot = vpsTerminalSnapshot.get() ?: break
            if (!matchesReadyTrace(oldCycle, oldSessionId, snapshot.trace) || snapshot.trace.sessionId == sessionId) break
            if (vpsTerminalSnapshot.compareAndSet(snapshot, snapshot.copy(trace = snapshot.trace.copy(sessionId = sessionId)))) break
        }
        RemoteEventReporter.applyVpsSandboxState(null, sessionId)
    }

    /**
     * 设置 frame 解码监听：仅 VPS 链路生效，其余链路清空监听。
     */
    fun setFrameListener(listener: ((DecodedFrame) -> Unit)?) {
        // Only the VPS link decodes these frames; other links always clear the listener.
        wsClient.agentCatalogChangedListener = if (linkType != RcLinkType.VPS) null else listener
    }

    fun setDispatchListener(listener: ((WsFrameDispatcher.DispatchEvent) -> Unit)?) {
        eventHub.setDispatchListener(listener)
    }

    // ==================== 基础命令 ====================

    suspend fun deleteConversation(conversationId: String): Result<RemoteCommandResponse> {
        return sendCommand("conversation.delete", mapOf("conversationId" to conversationId))
    }

    /**
     * 查询设备语言
     */
    suspend fun getDeviceLanguage(): Result<RemoteCommandResponse> {
        return sendCommand("device.language.get")
    }

    /**
     * 获取设备配置
     */
    suspend fun getDeviceSettings(): Result<RemoteCommandResponse> {
        return sendCommand("device.settings.get")
    }

    fun isConversationTracked(conversationId: String): Boolean {
        return conversationStore.isTracked(conversationId)
    }

    fun isConnected(): Boolean = wsClient.connectionState.value is WsConnectionState.Connected

    /**
     * 发送业务帧：IM 消息直接透传，row 事件包装为 row_batch 后发送。
     */
    fun sendFrame(frame: SeqEvent) {
        // Plain messages are queued as their raw text. A row event is wrapped as a one-element
        // row_batch frame holding its method and payload, then queued as text.
        when (frame) {
            is SeqEvent.Message -> eventHub.enqueueRawFrame(frame.rawJson)
            is SeqEvent.RowBatchEvent -> {
                val frameObj = JSONObject().apply {
                    put("type", "row_batch")
                    put("events", JSONArray().apply {
                        add(JSONObject().apply {
                            put("method", frame.method)
                            put("payload", frame.payload)
                        })
                    })
                }
                eventHub.enqueueRawFrame(frameObj.toJSONString())
            }
        }
    }

    /**
     * Tears the manager down for good. The network listener is removed, the trace is abandoned as
     * manager_destroyed, and seq state and the failure snapshot are cleared. Observers and the
     * sweep are cancelled, pending pull waits are completed with DEFAULT so their callers resume,
     * and keep-alive and connect jobs stop. Then the client and hub are cleared, and the scope is
     * cancelled last.
     */
    fun destroy() {
        activeRequestId = null
        prepareAction.set(null)
        WsNetworkMonitor.removeListener(networkListener)
        if (linkType == RcLinkType.PC) pcAttemptCounter.incrementAndGet()
        if (linkType == RcLinkType.VPS) RemoteEventReporter.invalidateGeneration()
        abandonReadyTrace("manager_destroyed")
        // 清理 Seq 窗口账本
        seqGate.clearAll()
        // 清空终态快照
        vpsTerminalSnapshot.set(null)
        // 清理所有协程
        observerJob?.cancel()
        observerJob = null
        probeJob?.cancel()
        probeJob = null
        sessionJob?.cancel()
        sessionJob = null
        job?.cancel()
        job = null
        pendingPull.resetAll()
        // 清理未完成的命令
        pendingCommands.values.forEach { it.complete(SeqResponse.DEFAULT) }
        pendingCommands.clear()
        stopVpsKeepAlive()
        cancelVpsConnectJobs()
        recoveryState.value = VpsRecoveryState()
        wsClient.destroy()
        eventHub.clearAll()
        scope.cancel()
    }

    /**
     * 取消当前活跃连接并清理连接相关状态
     */
    fun cancelActive(reason: String) {
        // Like destroy, but the instance stays usable. The space and epoch are reset, the client's
        // prepare step is removed, and the socket is disconnected rather than destroyed. The scope
        // and network listener stay, and the hub only clears its tracking.
        if (linkType == RcLinkType.PC) pcAttemptCounter.incrementAndGet()
        activeRequestId = null
        reset()
        DplLogger.logInfo(
            logTag,
            "[RC_FLOW][Manager] disconnect_websocket targetDeviceId=${currentTargetDeviceId ?: ""} " +
                "ws=${wsClient.connectionState.value} currentAppDeviceId=${wsClient.currentAppDeviceId ?: ""}"
        )
        abandonReadyTrace(reason)
        // 清空终态快照
        vpsTerminalSnapshot.set(null)
        observerJob?.cancel()
        observerJob = null
        probeJob?.cancel()
        probeJob = null
        sessionJob?.cancel()
        sessionJob = null
        job?.cancel()
        job = null
        pendingPull.resetAll()
        pendingCommands.values.forEach { it.complete(SeqResponse.DEFAULT) }
        pendingCommands.clear()
        stopVpsKeepAlive()
        cancelVpsConnectJobs()
        recoveryState.value = VpsRecoveryState()
        // 清除 prepareAction
        wsClient.prepareAction = null
        eventHub.clearTracking()
        wsClient.disconnect()
    }

    fun isVpsSessionSupported(): Boolean = VpsSessionService.isAccountReady()

    /** Cancels the VPS prepare, connect and recovery jobs still running. */
    private fun cancelVpsConnectJobs() {
        // Cancels and forgets the recovery, prepare and second connect jobs. A cancelled recovery
        // job can rerun connectVps through trackJobCancel.
        activeRecoveryJob?.cancel()
        activeRecoveryJob = null
        prepareJob?.cancel()
        prepareJob = null
        connectJob2?.cancel()
        connectJob2 = null
    }
    suspend fun requestAuthorization(targetDeviceId: Long): Result<RcAuthRequest> {
        return pairingService.requestAuthorization(targetDeviceId)
    }

    /** 设置 VPS 准备回调 */
    fun setVpsPrepareCallback(callback: (() -> Unit)?) {
        vpsPrepareCallback = callback
    }

    /** 读取 VPS 保活间隔（毫秒）：配置缺失或非正数时取 120 秒。 */
    fun getVpsKeepAliveIntervalMs(): Long {
        // Reads the interval in seconds from config. A missing, unparsable, zero or negative value
        // gives 120 s, and 90 gives 90 000 ms.
        val seconds = runCatching {
            OrangeConfig.getInstance().getConfig("accio_remote_control", "vps_keep_alive_interval_seconds", "")
        }.getOrNull()?.trim()?.toLongOrNull()
        return if (seconds != null && seconds > 0L) seconds * 1000L else 120000L
    }

    /** 记录 VPS prepare 被抑制的观测点。 */
    private fun reportVpsPrepareSuppressed(trigger: String, reason: String) {
        WorkTelemetry.emitEvent(
            "vps_prepare_suppressed",
            mapOf(
                "rcLinkType" to linkType.name,
                "trigger" to trigger,
                "reason" to reason,
                "connectionCycleId" to wsClient.connectionCycleId,
                "prepareRequestId" to wsClient.prepareRequestId,
                "vpsSessionId" to currentSessionId,
            ),
        )
    }

    /** 记录 VPS 连接门禁拦截，避免重复上报。 */
    private fun reportVpsConnectionGate(stage: String, trigger: String) {
        // Only the first gate hit is reported as an event; later hits are only logged.
        if (!vpsConnectGuard.compareAndSet(false, true)) {
            DplLogger.logVerbose(logTag, "[RC_FLOW][Manager] login_gate_dedup stage=$stage trigger=$trigger")
            return
        }
        val readyTrace = vpsReadyTrace.get()
        WorkTelemetry.emitEvent(
            "vps_connection_gate",
            mapOf(
                "rcLinkType" to linkType.name,
                "stage" to stage,
                "trigger" to trigger,
                "accountReady" to false,
                "reason" to "login_not_ready",
                "connectionCycleId" to readyTrace?.connectionCycleId,
                "prepareRequestId" to readyTrace?.prepareRequestId,
            ),
        )
    }


    // ---- State ----

    private var lastVpsStatusAt: Long = 0L

    // Generation counter: captured when a status request is sent. If it has advanced by the
    // time the response arrives, the response belongs to an older scope and is discarded.
    @Volatile private var targetPcVersion: String? = null

    /**
     * Resolves the vpsDeviceId and sessionId needed for a keep-alive dispatch, or a skip reason
     * with the error to report when the connection, account, sandbox or ids are not ready.
     */
    private fun resolveKeepAliveTarget(): Outcome {
        // Checks in order: socket connected, account ready, sandbox ACTIVE, then both ids; the
        // first failing check names the skip. getSessionId rejects blank and PENDING_INIT values,
        // so a placeholder session skips just like a null one.
        if (wsClient.connectionState.value !is WsConnectionState.Connected) {
            return Outcome.Skipped(
                skipReason = "ws_disconnected",
                error = RemoteCommandException(RemoteErrorCode.WS_DISCONNECTED)
            )
        }
        if (!isVpsSessionSupported()) {
            return Outcome.Skipped(
                skipReason = "account_not_ready",
                error = RemoteCommandException(RemoteErrorCode.AUTH_REQUIRED)
            )
        }
        // Only an ACTIVE sandbox is kept alive.
        if (sandboxStatus != VpsSandboxStatus.ACTIVE) {
            return Outcome.Skipped(
                skipReason = "sandbox_not_active",
                error = RemoteCommandException(
                    RemoteErrorCode.EXECUTION_ERROR.code,
                    "keepVpsSessionAlive failed: sandbox is not active"
                )
            )
        }
        val deviceId = vpsDeviceId
        val sid = getSessionId()
        if (deviceId == null || sid == null) {
            return Outcome.Skipped(
                skipReason = "vpsDeviceId=${deviceId ?: "null"} sessionId=${sessionId ?: ""}",
                error = RemoteCommandException(
                    RemoteErrorCode.EXECUTION_ERROR.code,
                    "keepVpsSessionAlive failed: vpsDeviceId or sessionId is not ready"
                )
            )
        }
        return Outcome.DeviceSession(deviceId, sid)
    }
    /**
     * The settings map is sent as given, minus null values.
     */
    suspend fun updateDeviceSettings(settings: Map<String, Any?>): Result<RemoteCommandResponse> =
        sendCommand("device.settings.update", settings)

    /**
     * Query the current device status. The response is discarded when the user, the target
     * device or the generation changed while it was in flight; a successful response is
     * applied via [applyWorkSpaceResponse].
     */
    @JvmOverloads
    suspend fun getDeviceStatus(
        onRequestId: ((String) -> Unit)? = null
    ): Result<RemoteCommandResponse> {
        // Captures the user, the target and requestCounter before sending. The answer is checked
        // under requestCounter, so it cannot pass the check while a reset is running. Any change
        // throws CancellationException inside mapCatching, which comes back as a failed Result; a
        // still-current success is applied as the workspace.
        val capturedUserId = MemberInterface.getInstance().getCurrentUserId()
        val capturedDeviceId = targetDeviceId
        val capturedGeneration = requestCounter.get()
        val eventContext = WorkspaceRuntimeTracker.buildContext(linkType.name.lowercase())
        val outcome = sendCommandOutcome("device.status")
        onRequestId?.invoke(outcome.requestId)
        return outcome.asResult().mapCatching { res ->
            synchronized(requestCounter) {
                if (
                    MemberInterface.getInstance().getCurrentUserId() != capturedUserId ||
                    targetDeviceId != capturedDeviceId ||
                    requestCounter.get() != capturedGeneration
                ) {
                    WorkspaceRuntimeTracker.emitEvent(
                        "response_discard",
                        eventContext + mapOf(
                            "commandEvent" to "device.status",
                            "requestId" to outcome.requestId,
                            "stage" to "after_response",
                            "layer" to "transport_gate",
                            "reason" to "scope_or_device_changed",
                            "capturedGeneration" to capturedGeneration.toString(),
                            "currentGeneration" to requestCounter.get().toString(),
                        )
                    )
                    throw CancellationException(
                        "Space status was superseded by a newer observation or connection"
                    )
                }
                if (res.success) applyWorkSpaceResponse(res)
            }
            res
        }
    }

    fun setPcVersion(version: String) {
        updatePcVersion(version, false)
    }

    suspend fun downloadPreviewBytes(downloadUrl: String): Result<ByteArray> =
        filePreviewController().downloadBytes(downloadUrl)

    /**
     * Keeps the VPS session alive using the current vpsDeviceId and sessionId.
     */
    suspend fun keepVpsSessionAlive(): Result<Boolean> {
        // Fails with the skip's error, without calling the service, when no target can be
        // resolved.
        val target = when (val resolved = resolveKeepAliveTarget()) {
            is Outcome.Skipped -> {
                return Result.failure(resolved.error)
            }
            is Outcome.DeviceSession -> resolved
        }
        return vpsSessionService.keepAlive(target.deviceId, target.sessionId)
    }

    /**
     * Succeeds when the WebSocket is connected and the sandbox is ACTIVE or WARMING; otherwise
     * emits a `vps_readiness_not_ready` event and returns a failure Result.
     */
    private fun checkReadiness(
        wsState: WsConnectionState,
        sandbox: VpsSandboxStatus?,
        captureId: String
    ): Result<VpsSandboxStatus> {
        // Succeeds for a connected socket with an ACTIVE or WARMING sandbox. Otherwise it reports
        // vps_readiness_not_ready and fails with the socket's error code if the socket Failed with
        // one, or with EXECUTION_ERROR.
        if (wsState is WsConnectionState.Connected &&
            (sandbox == VpsSandboxStatus.ACTIVE || sandbox == VpsSandboxStatus.WARMING)
        ) return Result.success(sandbox)

        WorkTelemetry.emitEvent(
            "vps_readiness_not_ready",
            mapOf(
                "rcLinkType" to linkType.name,
                "stage" to captureId,
                "wsState" to wsState::class.simpleName,
                "sandboxStatus" to sandbox?.value,
                "connectionCycleId" to wsClient.connectionCycleId,
                "prepareRequestId" to wsClient.prepareRequestId,
                "vpsSessionId" to sessionId
            )
        )

        val wsStateName = wsState::class.simpleName
        val reason = """VPS not ready at $captureId: ws=$wsStateName sandbox=${sandbox?.value ?: "unknown"}"""
        val errorCode = (wsState as? WsConnectionState.Failed)?.errorCode?.code
            ?: RemoteErrorCode.EXECUTION_ERROR.code
        return Result.failure(
            RemoteCommandException(errorCode, reason)
        )
    }

    /**
     * True when the trace was started more than 20 minutes ago.
     */
    private fun isReadyTraceStale(trace: VpsReadyTrace): Boolean =
        (SystemClock.elapsedRealtime() - trace.startedAtElapsedMs) > 1200000L

    /** Ends [trace] when it is still the current one, and reports it as cancelled for [reason]. */
    private fun clearReadyTrace(trace: VpsReadyTrace, reason: String) {
        // Reports only if this exact trace was still open, so a trace already taken by another
        // path is not reported twice.
        if (readyTrace.compareAndSet(trace, null)) logReadyTrace(trace, reason)
    }

    suspend fun updateConversationModel(
        conversationId: String,
        sessionModel: String?,
        sessionModelDisplayName: String?
    ): Result<RemoteCommandResponse> =
        sendCommand(
            "conversation.update",
            mapOf(
                "conversationId" to conversationId,
                "sessionModel" to sessionModel,
                "sessionModelDisplayName" to sessionModelDisplayName
            )
        )

    /**
     * Sends the selection's JSON as metadata; updateConversationModel sends the model fields
     * through the same command.
     */
    suspend fun updateConversationConnectorSelection(
        conversationId: String,
        selection: ConnectorSelection
    ): Result<RemoteCommandResponse> =
        sendCommand(
            "conversation.update",
            mapOf(
                "conversationId" to conversationId,
                "metadata" to selection.toJson()
            )
        )

    private fun filePreviewController(): FilePreviewController =
        status.value

    /**
     * Trimmed session id, or null when it is blank or contains PENDING_INIT in any case.
     */
    private fun getSessionId(): String? = sessionId
        ?.trim()
        ?.takeIf { it.isNotEmpty() && !it.contains("PENDING_INIT", ignoreCase = true) }

    /** Clears the cached state of a conversation. */
    fun clearConversation(conversationId: String) {
        conversationStore.remove(conversationId)
    }

    /**
     * Installs (or clears) the completed-fields listener on the frame dispatcher.
     */
    fun setOnCompletedFieldsListener(
        listener: ((WsFrameDispatcher.CompletedFields) -> Unit)?
    ) {
        eventHub.completedFieldsListener = listener
    }

    /** Installs (or clears) the field-completion failure listener on the frame dispatcher. */
    fun setRemoteChannelListener(listener: ((WsFrameDispatcher.FieldCompletionFailure) -> Unit)?) {
        eventHub.fieldCompletionFailureListener = listener
    }

    private var lastUpdateMs: Long = 0L

    private var pendingRetry: (() -> Unit)? = null

    @Volatile
    private var legacyPluginConnectionKey: String? = null

    private var connectionJob: Job? = null

    private val snapshotRevision = AtomicLong(0L)

    private val agentBindingsSupported = MutableStateFlow(false)

    /**
     * Installs the checks and the prepare step that the WebSocket client runs before connecting,
     * then starts observing messages.
     */
    fun ensureVpsConnectPrepared() {
        // Installs the checks the client runs before connecting: network usability, and a prepare
        // step that fails with SESSION_KICKED, NETWORK_ERROR or AUTH_REQUIRED before preparing
        // fresh credentials through prepareVpsReconnectCredentials. Observing then starts.
        wsClient.networkAvailabilityCheck = {
            WsNetworkMonitor.isNetworkUsable()
        }
        wsClient.prepareAction = {
            if (wsClient.reconnectSuppressed) {
                throw RemoteCommandException(RemoteErrorCode.SESSION_KICKED)
            }
            if (!WsNetworkMonitor.isNetworkUsable()) {
                throw RemoteCommandException(RemoteErrorCode.NETWORK_ERROR)
            }
            if (!isVpsSessionSupported()) {
                reportConnectionGate("url_provider", REASON_RECONNECT)
                throw RemoteCommandException(RemoteErrorCode.AUTH_REQUIRED)
            }
            connectGuard.set(false)
            prepareVpsReconnectCredentials()
        }
        startMessageObserving()
    }

    /**
     * Parses [source] into a snapshot, stores it and notifies the listener.
     * Returns null when [expectedRevision] no longer matches or the payload holds no snapshot.
     */
    fun snapshotFromResult(
        source: Any?,
        requireVpsIdentity: Boolean = false,
        expectedRevision: Long? = null,
        requireVpsAccount: Boolean = false,
    ): RemoteSpaceSnapshot? =
        synchronized(snapshotRevision) {
            // Runs under snapshotRevision. When an expected revision is given and a snapshot has
            // been stored since, this call returns null without storing. Each stored snapshot
            // bumps the revision and notifies the listener while the monitor is held.
            if (expectedRevision != null && expectedRevision != snapshotRevision.get()) {
                return@synchronized null
            }
            val snapshot = SpacePayloadParser.observation(
                source,
                requireVpsAccount || requireVpsIdentity,
                requireVpsIdentity,
            ) ?: return@synchronized null
            spaceSnapshot = snapshot
            snapshotRevision.incrementAndGet()
            snapshotListener?.invoke(snapshot)
            snapshot
        }

    /**
     * VPS only. It stops when kicked and parks itself while offline. On the main scope it reports
     * a login gate when the account is not ready, or yields to a running operation and arranges a
     * connectVps if that one ends cancelled. Otherwise it marks recovery RESTARTING and starts
     * runVpsConnect as the new activeRecoveryJob.
     */
    fun restartVpsSession(trigger: String) {
        if (linkType != RcLinkType.VPS) return
        if (skipIfKicked("vps_restart")) return
        if (skipIfOffline("vps_restart") { restartVpsSession(trigger) }) return

        scope.launch {
            if (!isVpsSessionSupported()) {
                reportConnectionGate("session_restart", trigger)
                // Recovery keeps its phase; only the reason is set.
                recoveryState.value = recoveryState.value.copy(reasonCode = VpsRecoveryState.REASON_SESSION_RESTART_FAILED)
                Logger2.logVerbose(logTag, "[RC_FLOW][Manager] vps_restart_skip_login_not_ready sessionId=${getConnectionKey() ?: ""}")
                return@launch
            }

            connectGuard.set(false)
            // An operation already in flight takes over this restart.
            val activeJob = vpsInFlightJob()
            if (activeJob != null) {
                notifyStateChange(trigger = trigger, reason = "connection_operation_inflight")
                trackJobCancel(activeJob, trigger = trigger)
                return@launch
            }

            Logger2.logInfo(
                logTag,
                "[RC_FLOW][Manager] vps_restart_start sessionId=${getConnectionKey() ?: ""} vpsDeviceId=${vpsDeviceId ?: 0L} ws=${wsClient.connectionState.value}",
            )
            recoveryState.value =
                recoveryState.value.copy(
                    phase = VpsRecoveryState.Phase.RESTARTING,
                    reasonCode = null,
                )

            val newJob =
                scope.launch(Dispatchers.Default, CoroutineStart.LAZY) {
                    runVpsConnect(trigger)
                }
            activeRecoveryJob = newJob
            newJob.start()
        }
    }

    fun setSnapshotListener(listener: ((RemoteSpaceSnapshot) -> Unit)?) {
        snapshotListener = listener
    }

    /**
     * Stores the answer's space as a snapshot and builds a workspace from it. The workspace is set
     * only if spaceSnapshot still equals this snapshot. True is returned only when a previous
     * workspace existed with a different identity, so the first workspace gives false.
     */
    private fun applyWorkSpaceResponse(response: RemoteCommandResponse): Boolean {
        val snapshot = snapshotFromResult(response.data?.result) ?: return false
        val vo = AccioWorkSpaceVO.parse(
            mapOf(
                "kind" to snapshot.identity.kind.raw,
                "teamId" to snapshot.identity.teamId,
                "teamName" to snapshot.teamName,
                "role" to snapshot.role,
            ),
        )
        val previous = synchronized(lock) {
            // If another snapshot was stored since this one, the workspace is left alone and false
            // is returned.
            if (spaceSnapshot != snapshot) return false
            workSpace.also {
                workSpace = vo
            }
        }
        return previous != null && previous.identity != vo.identity
    }

    /**
     * Toggles one plugin for an agent. With agent bindings enabled it sends the v2 toggle and
     * needs a revision in the answer. A peer answering UNKNOWN_EVENT switches agent bindings off
     * and falls back to legacy plugin.toggle, which requires a conversation id. Each answer is
     * checked against buildLogKey, so a reset, target or member change during the call fails it.
     */
    suspend fun setPluginBinding(
        agentId: String,
        pluginId: String,
        enabled: Boolean,
        conversationId: String?,
    ): Result<AgentPluginBindings> = runCatching {
        require(agentId.isNotBlank()) { "agentId is required" }
        require(pluginId.isNotBlank()) { "pluginId is required" }
        val targetSessionId = buildLogKey()
        if (isAgentEnabled()) {
            try {
                val params = AgentPluginBindingWire.params(agentId, conversationId) +
                    mapOf("pluginId" to pluginId, "enabled" to enabled)
                val response = sendCommand("agent.pluginBindings.toggle", params)
                // The answer must belong to the key the call started with; a reset or retarget in
                // between fails with Plugin binding connection changed.
                check(targetSessionId == buildLogKey()) { "Plugin binding connection changed" }
                return@runCatching AgentPluginBindingWire.parse(response.getOrThrow(), agentId, true).also {
                    checkNotNull(it.revision) { "Plugin toggle response has no revision" }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown past the fallback, but the outer runCatching still
                // returns it as a failed Result.
                if (e is CancellationException) throw e
                // Peers without the agent binding command fall back to the legacy toggle.
                if ((e as? RemoteCommandException)?.errorCode != "UNKNOWN_EVENT") throw e
                check(targetSessionId == buildLogKey()) { "Plugin binding connection changed" }
                legacyPluginConnectionKey = targetSessionId
                // From now on isAgentEnabled is false, so later calls and chat turns use the
                // legacy form.
                agentBindingsSupported.value = false
            }
        }
        // Reached both by legacy peers and by the UNKNOWN_EVENT fallback.
        require(!conversationId.isNullOrBlank()) { "Legacy Plugin changes require a conversationId" }
        val params = mapOf(
            "agentId" to agentId,
            "conversationId" to conversationId,
            "pluginId" to pluginId,
            "enabled" to enabled,
        )
        val response = sendCommand("plugin.toggle", params)
        check(targetSessionId == buildLogKey()) { "Plugin binding connection changed" }
        AgentPluginBindingWire.parse(response.getOrThrow(), agentId, false)
    }

    /**
     * Trims and stores the version; an unchanged value returns without logging.
     */
    fun setVpsVersion(version: String) {
        val normalized = version.trim()
        if (normalized == vpsVersion) return
        val old = vpsVersion
        vpsVersion = normalized
        Logger2.logVerbose(logTag, "[RC_FLOW][Manager] vps_version_updated previous=${old.ifEmpty { "none" }} version=${normalized.ifEmpty { "none" }}")
    }

    /**
     * Only a running restart can be marked failed; any other phase is left as it is.
     */
    fun markRestartFailed(reasonCode: String) {
        val current = recoveryState.value
        if (current.phase != VpsRecoveryState.Phase.RESTARTING) return
        recoveryState.value =
            current.copy(
                phase = VpsRecoveryState.Phase.FAILED,
                reasonCode = reasonCode,
            )
    }

    /**
     * Stops keep-alive and destroys the client, whereas closeSession disconnects it and clears seq
     * state.
     */
    fun disconnectVps() {
        stopVpsKeepAlive()
        wsClient.destroy()
    }



    // ── 会话状态 ──

    // ── 远程空间快照 ──

    // ── 网络恢复后待执行的重连动作 ──

    // ── 消息活动与会话任务 ──


    // ── 通用连接状态 ──

    // ── 会话状态 ──

    // ══════════════════════════════════════════════════════════════════
    //  消息分发
    // ══════════════════════════════════════════════════════════════════

    /** 分发一条 WS 消息；未被 [seqGate] 接管的消息交给 [eventHub]。 */
    fun handleWsMessage(msg: WsMessage, gate: ParsedPayload) {
        // Every routed message counts as activity first. Chat, events, acks, approval requests,
        // responses and unknown frames are offered to the seq gate when parsed JSON exists, and go
        // to the dispatcher when the gate does not take them. Seq-hint and pull-pending results
        // are not frames; they complete their waits. Chat, event and unknown frames reach the gate
        // with their raw text, while acks, approvals and responses go without it.
        lastActivityMs = SystemClock.elapsedRealtime()
        when (msg) {
            is WsMessage.Chat -> {
                val json = gate.json
                val handled = json != null && seqGate.handleMessage(json, gate.rawJson)
                if (!handled) {
                    eventHub.enqueueRawFrame(msg.payload.message.orEmpty())
                }
            }
            is WsMessage.Event -> {
                if (msg.payload.method == "message.seqHint.result") {
                    val payload = msg.payload.payload
                    val hintId = payload?.getString("hintId") ?: ""
                    val hintStatus = RangeFetchCodec.parseHintStatus(payload)
                    completeHint(hintId, hintStatus)
                } else if (msg.payload.method == "message.pullPending.result") {
                    val payload = msg.payload.payload
                    val pullId = payload?.getString("pullId") ?: ""
                    // success and truncated default to false when absent, so an empty payload
                    // completes the wait as a failure.
                    val success = payload?.getBooleanValue("success") == true
                    val truncated = success && payload?.getBooleanValue("truncated") == true
                    completeCommand(pullId, PullResult(success, truncated))
                } else {
                    val json = gate.json
                    val handled = json != null && seqGate.handleMessage(json, gate.rawJson)
                    if (!handled) {
                        eventHub.enqueueFrame(
                            "event",
                            msg.payload.method.orEmpty(),
                            msg.payload.payload ?: JSONObject()
                        )
                    }
                }
            }
            is WsMessage.Ack -> {
                val json = gate.json
                val handled = json != null && seqGate.handleMessage(json)
                if (!handled) {
                    eventHub.enqueueFrame("ack", "", msg.raw.getJSONObject("payload") ?: msg.raw)
                }
            }
            is WsMessage.ApprovalRequest -> {
                val json = gate.json
                val handled = json != null && seqGate.handleMessage(json)
                if (!handled) {
                    eventHub.enqueueFrame("approval.request", "", msg.raw.getJSONObject("payload") ?: msg.raw)
                }
            }
            is WsMessage.Response -> {
                val json = gate.json
                val handled = json != null && seqGate.handleMessage(json)
                if (!handled) {
                    eventHub.enqueueFrame("res", msg.method, msg.raw.getJSONObject("payload") ?: msg.raw)
                }
            }
            is WsMessage.Unknown -> {
                val json = gate.json
                val handled = json != null && seqGate.handleMessage(json, gate.rawJson)
                if (!handled) {
                    eventHub.enqueueRawFrame(msg.raw)
                }
            }
            else -> Unit
        }
    }

    // ══════════════════════════════════════════════════════════════════
    //  连接与状态查询
    // ══════════════════════════════════════════════════════════════════

    internal fun activeConnectJob(): Job? =
        connectJob?.takeIf { it.isActive }
            ?: connectJob2?.takeIf { it.isActive }

    fun messageFlow(): SharedFlow<WsMessage> = wsClient.messageFlow

    // ══════════════════════════════════════════════════════════════════
    //  命令执行（请求-响应）
    // ══════════════════════════════════════════════════════════════════

    /** 拉取指定会话的消息列表。 */
    suspend fun getMessageList(
        conversationId: String,
        pageIndex: Int,
        pageSize: Int
    ): Result<RemoteCommandResponse> {
        return sendCommand(
            event = "message.list",
            params = mapOf(
                "conversationId" to conversationId,
                "pageIndex" to pageIndex,
                "pageSize" to pageSize
            )
        )
    }

    /** 下载远端会话中的文件。 */
    suspend fun filePreview(
        requestId: String,
        conversationId: String,
        fileName: String
    ): Result<RemoteCommandResponse> {
        // 30 s timeout; FilePreviewController uses this as its fetcher.
        return sendCommand(
            event = "file.download",
            params = mapOf(
                "requestId" to requestId,
                "conversationId" to conversationId,
                "fileName" to fileName
            ),
            timeout = 30000L
        )
    }

    // ══════════════════════════════════════════════════════════════════
    //  会话与连接控制
    // ══════════════════════════════════════════════════════════════════

    fun shutdown() {
        destroy()
    }

    /** The PC device (or VPS device) this manager is bound to; null when none is chosen. */
    fun getTargetDeviceId(): String? = targetDeviceId

    /**
     * Only an actual change notifies the client, so setting the same target again leaves the
     * client's state alone.
     */
    fun updateTargetDeviceId(value: String?) {
        if (targetDeviceId != value) {
            wsClient.onTargetChanged()
        }
        targetDeviceId = value
    }

    /** Agent id the next turn uses until another is chosen; null when none is pending. */
    @Volatile
    private var pendingAgentId: String? = null

    fun getPendingAgentId(): String? = pendingAgentId

    /** The socket was stopped because another client took the session over (SESSION_KICKED). */
    fun isSessionKicked(): Boolean = wsClient.reconnectSuppressed

    /**
     * Lists the [sceneName] conversations whose messages a prefetch reads: [size] of the newest,
     * only unread ones when [unreadOnly] is 1; [usage] tells the device what the list is for.
     */
    suspend fun searchRemoteMessages(sceneName: String, unreadOnly: Int, size: Int, usage: String): Result<RemoteCommandResponse> =
        sendCommand(
            "conversation.list",
            mapOf("type" to sceneName, "pageIndex" to 0, "pageSize" to size, "unreadOnly" to unreadOnly, "usage" to usage),
        )

    /** The sandbox status the VPS last reported; null before one. */
    fun getSandboxStatus(): VpsSandboxStatus? = sandboxStatus

    fun setPendingAgentId(agentId: String?) {
        pendingAgentId = agentId
    }

    /** Sandbox of the last prepared VPS session: the prepare id applyVpsSession stored; null before one. */
    val sandboxId: String? get() = prepareId.takeIf { it.isNotEmpty() }

    /** VPS instance of the last prepared session: its device id; null before one. */
    val instanceId: String? get() = vpsDeviceId?.toString()

    /** The listener told when this manager's session is reset; null removes it. */
    fun setSessionCallback(callback: (() -> Unit)?) {
        onSessionReset = callback
    }

    /** Conversations whose first history page is loading, from beginHistoryList to endHistoryList. */
    private val openHistoryLists: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun beginHistoryList(conversationId: String) {
        openHistoryLists.add(conversationId)
    }

    /** The first page is applied (or dropped): pending pulls held meanwhile are asked again. */
    fun endHistoryList(conversationId: String) {
        if (openHistoryLists.remove(conversationId)) pendingPull.probeMatching()
    }

    /** The conversation is left before its first page arrived: its open history list is forgotten. */
    fun clearHistoryListAdmit(conversationId: String) {
        openHistoryLists.remove(conversationId)
    }

    /**
     * Each id gets a pull request, whether or not the socket is connected.
     */
    fun firePendingPullNow(requestIds: Collection<String>) {
        requestIds.forEach { pendingPull.requestPull(it) }
    }

    /** Back in the foreground: pending pulls are probed again, as after a reconnect. */
    fun probePendingOnForeground(conversationId: String) {
        pendingPull.probeMatching()
    }

    internal fun skipIfKicked(entry: String): Boolean {
        // A skip is reported only while the session is kicked. Otherwise the caller proceeds.
        if (!isSessionKicked()) return false
        DplLogger.logVerbose(logTag, "[RC_FLOW][Manager] ${entry}_skip_session_kicked ws=${wsClient.connectionState.value}")
        return true
    }

    /**
     * Clears the client's flags; retryVps calls it before retrying.
     */
    internal fun clearWsFlags() {
        wsClient.clearFlags()
    }

    /**
     * Handles a failed VPS prepare. Without a matching context an AUTH_REQUIRED error is
     * routed to [reportConnectionGate]; other preflight failures go to telemetry and, when
     * [markWsFailed] is set, mark the recovery state FAILED. With a matching context the
     * failure is reported and logged and, when [markWsFailed] is set, the WS client is
     * marked failed.
     */
    internal fun onVpsPrepareFailed(
        stage: String,
        trigger: String,
        matchingContext: RemoteContext?,
        error: Throwable,
        markWsFailed: Boolean
    ) {
        // Without a matching context, the failure happened before a ready cycle opened.
        // AUTH_REQUIRED becomes a login-gate report and anything else becomes preflight telemetry;
        // with markWsFailed, a later check may set recovery FAILED. With a context, the failure is
        // reported against that cycle and logged. With markWsFailed, the client's prepare is then
        // marked failed for that cycle, using NETWORK_ERROR when no code is known.
        val errorCode = (error as? RemoteCommandException)?.errorCode
        if (matchingContext == null) {
            if (errorCode == RemoteErrorCode.AUTH_REQUIRED.code) {
                reportConnectionGate(stage, trigger)
                return
            }
            // 预检阶段失败：仅上报遥测
            WorkTelemetry.emitEvent(
                "vps_prepare_preflight_failed",
                mapOf(
                    "stage" to stage,
                    "trigger" to trigger,
                    "errorCode" to errorCode,
                    "errorMsg" to error.message
                )
            )
            if (markWsFailed) {
                // Snapshot job and request identity so a stale launch cannot overwrite
                // the state of a newer connection cycle.
                val originalJob = activeConnectJob()
                val requestId = wsClient.prepareRequestId
                scope.launch {
                    val conn = wsClient.connectionState.value
                    val currentJob = activeConnectJob()
                    // Another connect started since the failure, so it owns the state now.
                    if (currentJob != null && currentJob != originalJob) return@launch
                    if (wsClient.prepareRequestId != requestId) return@launch
                    // A parked offline retry will reconnect later, so recovery is not marked
                    // failed.
                    if (pendingAction.get() != null) return@launch
                    // Only a socket that is down gets FAILED; one that is connecting or connected
                    // is left alone.
                    val retryable = conn is WsConnectionState.Disconnected ||
                        conn is WsConnectionState.Failed
                    if (!retryable) return@launch
                    recoveryState.value = recoveryState.value.copy(
                        phase = VpsRecoveryState.Phase.FAILED,
                        reasonCode = errorCode ?: RemoteErrorCode.EXECUTION_ERROR.code
                    )
                }
            }
            return
        }
        RemoteEventReporter.reportPrepareSessionFail(
            linkType = linkType,
            errorCode = errorCode,
            errorMsg = error.message,
            connectionCycleId = matchingContext.connectionCycleId,
            prepareRequestId = matchingContext.prepareRequestId,
            attempts = 0,
            errorType = "prepare_session"
        )
        DplLogger.logError(
            logTag,
            "[RC_FLOW][Manager] vps_prepare_failed stage=$stage trigger=$trigger errorCode=${errorCode.orEmpty()} message=${error.message.orEmpty()}\n${error.stackTraceToString()}"
        )
        if (markWsFailed) {
            wsClient.markPrepareFailed(
                reason = error.message ?: "Prepare VPS session failed",
                errorCode = errorCode?.let { RemoteErrorCode.fromCode(it) } ?: RemoteErrorCode.NETWORK_ERROR,
                connectionCycleId = matchingContext.connectionCycleId,
                prepareRequestId = matchingContext.prepareRequestId
            )
        }
    }

    /**
     * Runs the parked action once both network monitors report the network usable. The
     * compare-and-set ensures that only one of several concurrent callbacks runs it.
     */
    protected fun resumeAfterNetworkRecovery() {
        val action = pendingAction.get() ?: return
        if (!NetworkState.isUsable() || !WsNetworkMonitor.isNetworkUsable()) return
        // Another callback took the action first, or it was replaced meanwhile.
        if (!pendingAction.compareAndSet(action, null)) return
        DplLogger.logInfo(logTag, "[RC_FLOW][Manager] network_recovered_resume_connect link=${linkType.name}")
        action()
    }

    /** 手动重试 VPS 连接：已连接时直接重新准备会话，否则重新连接。 */
    fun retryVps(trigger: String) {
        // Clears the client flags, drops the open trace as user_retry_replaced, forgets the
        // session and resets recovery before retrying. A connected socket restarts the session;
        // otherwise a new connect starts.
        require(linkType == RcLinkType.VPS) { "retryVps only on VPS manager" }
        if (skipIfOffline("retry_vps") { retryVps(trigger) }) return
        clearWsFlags()
        abandonReadyTrace("user_retry_replaced")
        setSessionId(null)
        recoveryState.value = VpsRecoveryState()
        if (wsClient.connectionState.value is WsConnectionState.Connected) {
            restartVpsSession(trigger)
            return
        }
        connectVps(trigger)
    }

    /**
     * Takes the open trace, only when it matches the context's ids if a context is given, and
     * reports it cancelled.
     */
    fun abandonReadyTrace(reason: String, matchingContext: RemoteContext? = null) {
        val trace = takeMatchingTrace(
            matchingContext?.connectionCycleId,
            matchingContext?.prepareRequestId
        ).trace ?: return
        logReadyTrace(trace, reason)
    }

    /** 提示网络不可用；所有管理器共用节流，8 秒内最多提示一次。 */
    fun showNoNetworkToast() {
        // The throttle lives in the companion object, so every manager shares one 8 s window. A
        // second call 5 s after the first shows nothing; one 9 s later shows the toast.
        val now = SystemClock.elapsedRealtime()
        synchronized(LOCK) {
            if (now - lastEpochSeen < 8000L) return
            lastEpochSeen = now
        }
        val context = SourcingBase.getInstance().applicationContext ?: return
        val message = context.getString(R.string.sdk_work_network_unavailable)
        scope.launch(Dispatchers.Main.immediate) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    // ══════════════════════════════════════════════════════════════════
    //  私有工具方法
    // ══════════════════════════════════════════════════════════════════

    fun parseJsonPayload(rawJson: String): ParsedPayload {
        // Unparsable text gives a null json, with the text kept.
        val json = runCatching { JSON.parseObject(rawJson) }.getOrNull()
        return ParsedPayload(json, rawJson)
    }

    // Incremented every time a VPS prepare session is applied.
    private var vpsSessionEpoch: Long = 0L
    @Volatile
    private var vpsImageId: String? = null

    /** The image id of the applied VPS session; null before one is applied or when blank. */
    fun getVpsImageId(): String? = vpsImageId
    private var secondaryListener: (() -> Unit)? = null
    private var onSpaceSnapshot: ((RemoteSpaceSnapshot) -> Unit)? = null
    private var prepareId: String = ""

    suspend fun getModelList(): Result<RemoteCommandResponse> = sendCommand("model.list")

    suspend fun runAutomation(automationId: String): Result<RemoteCommandResponse> {
        val params = mapOf("automationId" to automationId)
        return sendCommand("automation.run", params)
    }

    /**
     * Search page for a scenario. Null lists are left out, but empty lists are sent; blank strings
     * are left out. 30 s timeout.
     */
    suspend fun sourcingSearchPage(
        scenario: String,
        query: String,
        page: Int,
        pageSize: Int,
        includeItems: List<Any>? = null,
        excludeItems: List<Any>? = null,
        queryLanguage: String? = null,
        referenceImage: String? = null,
        productId: String? = null,
        dataSource: String? = null
    ): Result<RemoteCommandResponse> {
        val params = buildMap<String, Any> {
            put("scenario", scenario)
            put("query", query)
            put("page", page)
            put("pageSize", pageSize)
            if (includeItems != null) {
                put("includeItems", includeItems)
            }
            if (excludeItems != null) {
                put("excludeItems", excludeItems)
            }
            if (!queryLanguage.isNullOrBlank()) {
                put("queryLanguage", queryLanguage)
            }
            if (!referenceImage.isNullOrBlank()) {
                put("referenceImage", referenceImage)
            }
            if (!productId.isNullOrBlank()) {
                put("productId", productId)
            }
            if (!dataSource.isNullOrBlank()) {
                put("dataSource", dataSource)
            }
        }
        return sendCommand("sourcing.search_page", params, timeout = 30_000L)
    }

    /**
     * Always uses the product scenario; blank optional fields are left out. 30 s timeout.
     */
    suspend fun sourcingFindSimilar(
        productId: String,
        query: String,
        dataSource: String?,
        referenceImage: String?
    ): Result<RemoteCommandResponse> {
        val params = buildMap<String, Any> {
            put("scenario", "product")
            put("productId", productId)
            put("query", query)
            if (!dataSource.isNullOrBlank()) {
                put("dataSource", dataSource)
            }
            if (!referenceImage.isNullOrBlank()) {
                put("referenceImage", referenceImage)
            }
        }
        return sendCommand("sourcing.find_similar", params, timeout = 30_000L)
    }

    /**
     * Applies the device's view of which requests are still running. Active ones are marked
     * active, forgotten by the gate, given a window whose observed high seq is at least 1, and
     * dropped from gap recovery and pending pulls. Completed ones are marked inactive, and those
     * whose window never observed a seq have their gap chains cancelled.
     */
    fun applyDeviceStates(states: List<RequestState>) {
        val active = states.filter { !it.completed }.map { it.requestId }
        val inactive = states.filter { it.completed }.map { it.requestId }
        // Active requests are released from gap holding and get at least seq 1 observed.
        active.forEach { requestId ->
            conversationStore.markActive(requestId)
            seqGate.forgetRequest(requestId)
            // For example, an observed high of 0 becomes 1 and an observed high of 7 stays 7;
            // activeMinSeq is kept.
            val window = seqWindowRegistry.getOrCreate(requestId)
            window.update(
                observedHighSeq = maxOf(window.observedHighSeq, 1),
                activeMinSeq = window.activeMinSeq
            )
        }
        if (active.isNotEmpty()) {
            gapRecovery.cancelChains(active)
            pendingPull.dropAll(active)
        }
        inactive.forEach { requestId -> conversationStore.markInactive(requestId) }
        // Inactive requests without any observed seq are handed to gap recovery.
        inactive
            .filter { requestId -> seqWindowRegistry.find(requestId)?.observedHighSeq ?: 0 == 0 }
            .takeIf { it.isNotEmpty() }
            ?.let { gapRecovery.cancelChains(it) }
    }

    fun getEventListener(): ((WsFrameDispatcher.FieldCompletionFailure) -> Unit)? = eventHub.fieldCompletionFailureListener

    /**
     * The target id comes first, then the client's tracked id. With an id, the matching device is
     * chosen, or none if it is absent from the list. Without one, a single online paired device
     * wins, and two or none of those falls back to the first listed device. Only the chosen
     * device's version is stored.
     */
    fun selectDevice(devices: List<RcPcDevice>) {
        val targetId = targetDeviceId?.takeIf { it.isNotBlank() }
            ?: wsClient.trackingDeviceId?.takeIf { it.isNotBlank() }
        // The business targetDeviceId has priority; without one, the only online paired device
        // is picked, falling back to the first device.
        val selected = if (targetId != null) {
            devices.find { it.deviceId.toString() == targetId }
        } else {
            devices.filter { it.online && it.paired }.takeIf { it.size == 1 }?.first()
                ?: devices.firstOrNull()
        }
        selected?.let(::applyDeviceVersion)
    }

    /**
     * VPS reports the session's version, and PC the version stored by updatePcVersion.
     */
    fun getCurrentVersion(): String = if (linkType == RcLinkType.VPS) vpsVersion else channelId

    fun getWsMessageHandler(): ((AgentCatalogChangedPayload) -> Unit)? = wsClient.agentCatalogChangedListener

    suspend fun revokeTrustPair(pairId: Long): Result<Unit> = pairingService.revokeTrustPair(pairId)

    fun applyDeviceVersion(device: RcPcDevice) {
        updatePcVersion(device.pcVersion.orEmpty(), allowClear = true)
    }

    /**
     * Closes the trace only if it is still the given one; then its watchdog is cancelled and it is
     * reported as cancelled. Returns false when another path took it first.
     */
    fun finishReadyTrace(expected: VpsReadyTrace, reason: String): Boolean {
        if (!readyTrace.compareAndSet(expected, null)) {
            return false
        }
        cancelCycle(expected.connectionCycleId)
        logReadyTrace(expected, reason)
        return true
    }

    fun getSecondaryListener(): (() -> Unit)? = secondaryListener

    /**
     * Takes the matching trace and reports the failure. Without a trace, a ws_connect failure with
     * no trace at all is silent, and any other case is reported as dropped with the expected and
     * actual ids. With a trace, the watchdog is cancelled. For a recoverable stage, when asked,
     * the trace is also kept as a failure snapshot and onVpsReadyRecovered runs at once.
     */
    fun reportVpsReadyFailure(
        failureStage: String,
        errorCode: String,
        errorMsg: String?,
        matchingContext: RemoteContext?,
        matchingConnectionCycleId: String?,
        matchingPrepareRequestId: String?,
        rememberForRecovery: Boolean
    ) {
        val result = takeMatchingTrace(matchingConnectionCycleId, matchingPrepareRequestId)
        val trace = result.trace
        if (trace == null) {
            // A ws_connect failure with no active trace is not reported.
            if (result.dropReason == "no_active_trace" && failureStage == "ws_connect") {
                return
            }
            RemoteEventReporter.reportVpsReadyDropped(
                linkType,
                logTag,
                result.dropReason,
                failureStage,
                errorCode,
                errorMsg.orEmpty(),
                matchingConnectionCycleId,
                matchingPrepareRequestId,
                result.actualConnectionCycleId,
                result.actualPrepareRequestId,
                sessionId
            )
            return
        }
        cancelCycle(trace.connectionCycleId)
        // Kept only when the caller asks and VpsFailureStagePolicy marks the stage recoverable.
        val remember = rememberForRecovery && VpsFailureStagePolicy.isRecoverable(failureStage)
        if (remember) {
            vpsTerminalSnapshot.set(VpsReadyTerminalSnapshot(trace, "failure", errorCode, failureStage, SystemClock.elapsedRealtime()))
        }
        RemoteEventReporter.reportVpsReadyFailFromTrace(
            linkType,
            trace,
            failureStage,
            errorCode,
            errorMsg.orEmpty(),
            vpsDeviceId?.toString(),
            recoveryState.value.warmingCycle
        )
        if (remember) {
            onVpsReadyRecovered("terminal_landed")
        }
    }

    fun getOnDeviceUnpaired(): (() -> Unit)? = onDeviceUnpaired

    /**
     * Launches the block on the manager scope (Main.immediate), so it runs inline when already on
     * the main thread and does not run at all after destroy cancels the scope.
     */
    fun runOnSeqGateThread(block: () -> Unit) {
        scope.launch {
            block()
        }
    }

    /**
     * Applies a prepared session under the manager's monitor. It stores the device, session, image
     * id, version and prepare id, and clears all seq state when the session id changed from a
     * known one. Then it copies the session into the trace, retargets the client, applies the
     * sandbox status as prepare_response, and tries keep-alive.
     */
    @Synchronized
    fun applyVpsSession(session: VpsPrepareSession, allowRecoveryOnOffline: Boolean) {
        // Counts every applied session, even one with the same id.
        vpsSessionEpoch += 1L
        val previousSessionId = sessionId
        // A first session, with no previous id, does not count as a change.
        val sessionChanged = previousSessionId != null && previousSessionId != session.sessionId
        vpsDeviceId = session.vpsDeviceId
        sessionId = session.sessionId
        vpsImageId = session.imageId?.trim()?.takeIf { it.isNotEmpty() }
        setVpsVersion(session.vpsVersion)
        prepareId = session.prepareId
        if (sessionChanged) {
            // Cleared through the gate's dispatcher, at the earliest after this synchronized
            // method returns.
            runOnSeqGateThread { seqGate.clearAll() }
        }
        applyPrepareSession(session)
        updateTargetDeviceId(session.vpsDeviceId.toString())
        wsClient.trackingDeviceId = targetDeviceId
        wsClient.vpsSessionId = session.sessionId
        DplLogger.logInfo(
            chatFlowTag,
            "[RC_FLOW][Manager] apply_vps_session targetDeviceId=${targetDeviceId ?: ""}" +
                " sessionId=${sessionId ?: ""}" +
                " vpsVersion=${if (vpsVersion.isEmpty()) "none" else vpsVersion}" +
                " sandboxStatus=${session.sandboxStatus}" +
                " allowRecoveryOnOffline=$allowRecoveryOnOffline"
        )
        val status = VpsSandboxStatus.fromValue(session.sandboxStatus)
        if (status != null) {
            handleVpsSandboxStatus(status, "prepare_response", allowRecoveryOnOffline)
        }
        startVpsKeepAlive()
    }



    /**
     * Member id, target and connection epoch joined by bars, for example 7|12|3. A change in any
     * of the three voids binding answers and marks bindings stale.
     */
    private fun buildLogKey(): String {
        return "${MemberInterface.getInstance().getMemberId()}|${targetDeviceId ?: ""}|${getConnectionEpoch()}"
    }

    /** Parses [raw] as a JSON object, keeping the text; text that is not an object gives [ParsedPayload.EMPTY]. */
    private fun parseRawJson(raw: String?): ParsedPayload {
        // Null text also gives EMPTY, so handleWsMessage skips the gate for it.
        val json = raw?.let { text -> runCatching { JSON.parseObject(text) }.getOrNull() } ?: return ParsedPayload.EMPTY
        return ParsedPayload(json, raw)
    }

    /**
     * Builds what the gate sees for each message. Chat and unknown frames come from their raw
     * text, and events from their raw text or a rebuilt type/method/payload object. Responses,
     * acks and approvals use their already-parsed frame without text. Seq-hint and pull-pending
     * results get EMPTY, because handleWsMessage consumes them itself.
     */
    internal fun parseWsMessage(msg: WsMessage): ParsedPayload {
        return when (msg) {
            is WsMessage.Chat -> {
                parseRawJson(msg.payload.message)
            }

            is WsMessage.Event -> {
                if (msg.payload.method == "message.seqHint.result" ||
                    msg.payload.method == "message.pullPending.result"
                ) {
                    ParsedPayload.empty()
                } else {
                    parseRawJson(
                        msg.payload.rawJson ?: JSONObject().apply {
                            put("type", "event")
                            put("method", msg.payload.method)
                            put("payload", msg.payload.payload)
                        }.toJSONString()
                    )
                }
            }

            is WsMessage.Response -> ParsedPayload(msg.raw, null)
            is WsMessage.Ack -> ParsedPayload(msg.raw, null)
            is WsMessage.ApprovalRequest -> ParsedPayload(msg.raw, null)
            is WsMessage.Unknown -> parseRawJson(msg.raw)
            else -> ParsedPayload.empty()
        }
    }

    /**
     * Coroutine body of a connect or restart. It repeats the kick, network and login checks, then
     * runs a prepare whose context is kept for failure reporting. Success connects the socket, and
     * failure marks the client's prepare failed. While offline, the parked retry is connectVps.
     */
    internal suspend fun runVpsConnect(trigger: String) {
        if (skipIfKicked("connect_vps_prepare")) {
            return
        }
        if (skipIfOffline("connect_vps_prepare") { connectVps(trigger) }) {
            return
        }
        if (!isVpsSessionSupported()) {
            reportConnectionGate("connect_task", trigger)
            return
        }

        connectGuard.set(false)

        var context: RemoteContext? = null
        val prepared = prepareVpsSession(
            trigger,
            "connect_if_needed"
        ) {
            context = it
        }
        prepared.onSuccess { session ->
            tryConnectVps(session, trigger)
        }.onFailure { error ->
            onVpsPrepareFailed(
                "connect_vps",
                trigger,
                context,
                error,
                true
            )
        }
    }

    /**
     * Result form of sendAgentInstallStart; optional fields are passed through, and nulls are
     * dropped before sending.
     */
    suspend fun startAgentInstall(
        packageCode: String,
        requestKey: String,
        versionNo: String? = null,
        campaignId: String? = null,
        src: String? = null,
        locale: String? = null,
        targetAgent: AgentInstallTargetMeta? = null,
        flowId: String? = null,
        installAttemptId: String? = null,
        retryFailedJob: Boolean? = null,
    ): Result<RemoteCommandResponse> {
        return sendAgentInstallStart(
            packageCode = packageCode,
            requestKey = requestKey,
            versionNo = versionNo,
            campaignId = campaignId,
            src = src,
            locale = locale,
            targetAgent = targetAgent,
            flowId = flowId,
            installAttemptId = installAttemptId,
            retryFailedJob = retryFailedJob,
        ).asResult()
    }

    /**
     * VPS only: ends each request's pending pull.
     */
    fun releasePendingPulls(requestIds: Collection<String>) {
        if (isVps()) {
            for (requestId in requestIds) {
                getPendingPull().onRequestEnded(requestId)
            }
        }
    }

    val completedFieldsListener: ((WsFrameDispatcher.CompletedFields) -> Unit)?
        get() = eventHub.completedFieldsListener

    /**
     * Note the argument order: AgentHubInstallJobCommandParams.start takes requestKey third, after
     * versionNo.
     */
    suspend fun sendAgentInstallStart(
        packageCode: String,
        requestKey: String,
        versionNo: String?,
        campaignId: String?,
        src: String?,
        locale: String?,
        targetAgent: AgentInstallTargetMeta?,
        flowId: String?,
        installAttemptId: String?,
        retryFailedJob: Boolean?,
    ): RemoteCommandOutcome {
        return sendCommandOutcome(
            "agent.install.start",
            AgentHubInstallJobCommandParams.start(
                packageCode,
                versionNo,
                requestKey,
                campaignId,
                src,
                locale,
                targetAgent,
                flowId,
                installAttemptId,
                retryFailedJob
            )
        )
    }

    // Registers a fresh request id, sends it, then waits up to timeoutMs for the matching result.
    private suspend fun awaitPullPendingResult(
        timeoutMs: Long,
        send: suspend (String) -> Boolean
    ): PullPendingResult {
        // The wait is registered before sending, so a result that arrives while send runs is not
        // lost, and such an early result is returned at once. A failed send, or no result within
        // timeoutMs, gives DEFAULT. If the caller is cancelled during the wait, the exception
        // propagates and the entry stays for destroy or cancelActive to clear.
        val requestId = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<PullPendingResult>()
        pendingCommands[requestId] = deferred

        val sent = send(requestId)
        // Completed during send, for instance when the result event arrives before send returns.
        if (deferred.isCompleted) {
            pendingCommands.remove(requestId)
            return deferred.await()
        }
        if (!sent) {
            pendingCommands.remove(requestId)
            return PullPendingResult.DEFAULT
        }
        val outcome = withTimeoutOrNull(timeoutMs) {
            deferred.await()
        }
        pendingCommands.remove(requestId)
        return outcome ?: PullPendingResult.DEFAULT
    }

    suspend fun preparePreview(
        conversationId: String,
        fileName: String,
        root: String,
        path: String,
        timeoutMs: Long
    ): Result<PreparedPreview> {
        val controller = filePreviewController()
        return controller.prepare(
            conversationId,
            fileName,
            root,
            path,
            timeoutMs
        )
    }

    /**
     * The same prepare-then-connect as runVpsConnect, without the network and login checks. A
     * failure also sets recovery FAILED with SANDBOX_SESSION_RESTART_FAILED.
     */
    private suspend fun runVpsSessionRestart(trigger: String) {
        if (skipIfKicked("vps_restart_prepare")) {
            return
        }

        var context: RemoteContext? = null
        val prepared = prepareVpsSession(
            trigger,
            "connect_if_needed"
        ) {
            context = it
        }
        prepared.onSuccess { session ->
            DplLogger.logVerbose(logTag, "[RC_FLOW][Manager] vps_restart_prepare_success vpsDeviceId=${session.vpsDeviceId} sessionId=${session.sessionId} sandboxStatus=${session.sandboxStatus}")
            tryConnectVps(session, trigger)
        }.onFailure { error ->
            onVpsPrepareFailed(
                "restart_vps_session",
                trigger,
                context,
                error,
                true
            )
            val latest = recoveryState.value
            recoveryState.value = latest.copy(
                phase = VpsRecoveryState.Phase.FAILED,
                reasonCode = "SANDBOX_SESSION_RESTART_FAILED"
            )
        }
    }

  var onRemoteSpaceSnapshot: ((RemoteSpaceSnapshot) -> Unit)? = null

  // ── VPS session lifecycle ──────────────────────────────────────────────────

  /**
   * 启动 VPS session 注册。
   */
  fun startVpsSessionWarmup(epoch: Long): Unit {
    pairingService.startVpsSessionWarmup(epoch)
  }

  /**
   * Same pattern as awaitPullPendingResult, for seq hints: registered first, an early answer
   * returned at once, and a failed send or a timeout giving null.
   */
  suspend fun awaitSeqHintResult(timeoutMs: Long, send: suspend (String) -> Boolean): SeqHintResult? {
    val requestId = java.util.UUID.randomUUID().toString()
    val deferred = CompletableDeferred<SeqHintResult?>()
    pendingHints[requestId] = deferred
    val delivered = send(requestId)

    // The result may already have arrived while the request was being sent.
    if (deferred.isCompleted) {
      pendingHints.remove(requestId)
      return deferred.await()
    }
    if (!delivered) {
      pendingHints.remove(requestId)
      return null
    }

    return withTimeoutOrNull(timeoutMs) { deferred.await() }.also {
      pendingHints.remove(requestId)
    }
  }

  /**
   * 发送 channel.start 命令。
   */
  suspend fun startChannel(channelId: String): Result<RemoteCommandResponse> {
    return sendCommand(event = "channel.start", params = mapOf("channelId" to channelId))
  }

  /**
   * Runs the warm-up prepare directly in the caller's coroutine, not as the warm-up job.
   */
  internal suspend fun ensureVpsPairedSessionReady(): RemoteControlManager.Outcome {
    return pairingService.ensureVpsPairedSessionReady()
  }

  /**
   * 等待 warmup 结束并返回 session 是否就绪。
   *
   * 若当前有正在进行的 warmup Job，则 join 等待；整体超时 180 秒，超时返回 false。
   */
  suspend fun awaitVpsConnectionOperation(): Boolean {
    // Waits for a running warm-up, then reports whether the last one prepared a session; the whole
    // wait is capped at 180 s, after which the answer is false. With no warm-up running it returns
    // at once from settle(), which is true if none ever ran.
    return withTimeoutOrNull(180_000L) {
      withContext(Dispatchers.Main.immediate) { pairingService.inFlight() }?.join()
      withContext(Dispatchers.Main.immediate) { pairingService.settle() }
    } ?: false
  }


    /**
     * Built on first use with lookups bound to this manager, so each call reads the current
     * session, client id and workspace.
     */
    private val lazyDelegate = lazy {
        SessionHistoryProcessor(
            remoteSessionId = ::getRemoteSessionId,
            clientId = ::getClientId,
            connectionKey = ::getConnectionKey,
            getLocalProjectId = ::getLocalProjectId,
            executionPlane = executionPlane,
        )
    }
    private val rawHistoryProcessor: SessionHistoryProcessor by lazyDelegate
    @Volatile private var keepAliveJob2: Job? = null


    /** Registers [job] as the running VPS connect operation; false when another one holds the slot. */
    private suspend fun acquireVpsConnectSlot(job: Job): Boolean = withContext(Dispatchers.Main.immediate) {
        // Runs on the main thread, so slot checks made from different threads are serialized. A
        // finished job no longer holds the slot.
        val current = activeRecoveryJob
        if (current != null && current.isActive) return@withContext false
        activeRecoveryJob = job
        true
    }

    /**
     * Builds the URL the client reconnects with. The prepare runs as a lazy job that must first
     * win the connect slot. If another operation holds the slot, this waits for it and tries once
     * more, otherwise failing with EXECUTION_ERROR. The slot is released in finally.
     */
    private suspend fun prepareVpsReconnectCredentials(): Pair<String, String> {
        val prepare = scope.async(
            context = Dispatchers.IO,
            start = CoroutineStart.LAZY,
        ) {
            var remoteContext: RemoteContext? = null
            val result = prepareVpsSession(
                trigger = REASON_RECONNECT,
                nextAction = REASON_RECONNECT,
                onContextReady = { remoteContext = it },
            )
            result.onFailure { t ->
                onVpsPrepareFailed(
                    stage = "reconnect_url_provider",
                    trigger = REASON_RECONNECT,
                    matchingContext = remoteContext,
                    error = t,
                    markWsFailed = false,
                )
                // Rethrown so that await fails and the client's connect fails with the prepare
                // error; the client is not marked failed here.
                throw t
            }
            val session = result.getOrThrow()
            applyPrepareSession(
                session = session,
            )
            val sessionId = getRemoteSessionId()
            DplLogger.logVerbose(
                logTag,
                "[RC_FLOW][Manager] connect_vps_prepare_success vpsDeviceId=${session.vpsDeviceId} sessionId=${session.sessionId} sandboxStatus=${session.sandboxStatus} expiresIn=${session.expiresIn}",
            )
            WsUrlBuilder.buildWsUrl(session.wsUrl, session.connectionToken, sessionId) to sessionId
        }

        // Only the holder of the connect slot may run a prepare; the job is lazy, so it does
        // nothing until the slot is won.
        var acquired = acquireVpsConnectSlot(prepare)
        if (!acquired) {
            notifyStateChange(
                trigger = REASON_RECONNECT,
                reason = "connection_operation_inflight",
            )
            // Wait for the operation holding the slot, then try to acquire it once more.
            val inFlight = withContext(Dispatchers.Main.immediate) { vpsInFlightJob() }
            // Waits for the holder for at most 180 s, then tries once more.
            withTimeoutOrNull(180_000L) { inFlight?.join() }
            acquired = acquireVpsConnectSlot(prepare)
        }
        if (!acquired) {
            prepare.cancel()
            throw RemoteCommandException(
                RemoteErrorCode.EXECUTION_ERROR.code,
                "VPS reconnect prepare suppressed by another connect operation",
            )
        }

        // Started only once the slot is held.
        prepare.start()
        val result = try {
            prepare.await()
        } catch (e: CancellationException) {
            // ensureActive rethrows the caller's own cancellation; only a cancelled prepare
            // becomes an EXECUTION_ERROR.
            prepare.cancel(e)
            coroutineContext.ensureActive()
            throw RemoteCommandException(
                RemoteErrorCode.EXECUTION_ERROR.code,
                e.message ?: "VPS reconnect prepare cancelled",
            )
        } finally {
            releaseVpsConnectSlot(prepare)
        }
        return result
    }

    /**
     * Schedules one restart after the in-flight job ends or 180 s pass, whichever comes first. If
     * the sandbox is then ACTIVE and connected, recovery is only reset. While a restart is already
     * scheduled, later calls do nothing.
     */
    private fun scheduleVpsRestartAfter(inFlight: Job, trigger: String) {
        val keepAliveJob = keepAliveJob2
        if (keepAliveJob?.isActive == true) return
        val localKeepAliveJob = scope.launch {
            val joined = withTimeoutOrNull(180_000L) {
                inFlight.join()
                true
            }
            if (joined == null) {
                DplLogger.logError(
                    logTag,
                    "[RC_FLOW][Manager] vps_restart_retry_join_timeout trigger=$trigger sessionId=${getConnectionKey().orEmpty()}",
                )
            }
            keepAliveJob2 = null
            // Sandbox is already active and connected: clear the recovery state instead of restarting.
            if (sandboxStatus == VpsSandboxStatus.ACTIVE &&
                wsClient.connectionState.value is WsConnectionState.Connected
            ) {
                recoveryState.value = VpsRecoveryState()
                return@launch
            }
            restartVpsSession(trigger)
        }
        keepAliveJob2 = localKeepAliveJob
    }

    /**
     * VPS only, with one collector. For each socket state it updates the UI state and carries a
     * pending control-plane retry trigger across abnormal closes. It reports disconnects to
     * telemetry and sets or clears the error and retryAction. On reconnect it thaws recovery and
     * probes pulls. After a normal closure it schedules a restart when no restart or keep-alive
     * job is running.
     */
    private fun startConnectionStateObserving() {
        if (this.linkType != RcLinkType.VPS) return
        observerJob?.let { if (it.isActive) return }
        observerJob = scope.launch {
            wsClient.connectionState.collect { newState ->
                val currentState = uiStateRef.get()
                val oldWsUiState = currentState.wsConnectionState
                val newWsUiState = newState.toUiState()
                val isRestored = newWsUiState is WsUiState.Connected && oldWsUiState !is WsUiState.Connected
                val shouldReportWsSessionReady = newWsUiState is WsUiState.Connected &&
                    oldWsUiState !is WsUiState.Connected
                // Kept only for abnormal closes that are control-plane connect failures, or that
                // follow a reported result or a pending trigger. A close reason of
                // control_plane:connect_auth gives the trigger connect_auth, and any close with
                // code 1000 clears the trigger.
                val nextPendingConnectRetryTrigger = if (
                    newState is WsConnectionState.Disconnected &&
                    newState.code != 1000 &&
                    (newState.reason.isConnectControlPlaneFailure() ||
                        currentState.wsConnectResultReported ||
                        currentState.pendingConnectRetryTrigger != null)
                ) {
                    newState.reason.toConnectControlPlaneTriggerOrNull()
                        ?: currentState.pendingConnectRetryTrigger
                } else {
                    null
                }
                val updatedState = currentState.copy(
                    wsConnectionState = newWsUiState,
                    pendingConnectRetryTrigger = nextPendingConnectRetryTrigger,
                    wsSessionInitializing = if (shouldReportWsSessionReady) false else currentState.wsSessionInitializing,
                    wsSessionReady = currentState.wsSessionReady || shouldReportWsSessionReady,
                )
                updateStateRef(updatedState)
                if (newState is WsConnectionState.Disconnected) {
                    // Code 1000 with the text Normal closure, in any case, counts as a normal
                    // close.
                    val normalClose =
                        newState.code == 1000 && newState.reason.equals("Normal closure", true)
                    reportControlPlaneStatus(
                        WsControlPlaneStatusPayload(
                            connectionId = effectiveWsSessionId(),
                            event = if (normalClose) "normal_closure" else "disconnected",
                            controlPlaneState = if (normalClose) "idle" else "disconnected",
                            code = newState.code,
                            reason = newState.reason.takeIf { it.isNotBlank() },
                            explicitDisconnect = false,
                        ),
                        flushBoundInbox = false,
                    )
                }
                if (newState is WsConnectionState.Disconnected &&
                    newState.code != 1000 &&
                    !newState.reason.isControlPlaneFailureReason()
                ) {
                    DplLogger.logError(logTag, "[RC_FLOW][Manager] ws_error ${newState.reason}")
                    retryAction = { connectSessionWs() }
                    val ui = updatedState.copy(errorMessage = newState.reason)
                    updateStateRef(ui)
                } else if (newState is WsConnectionState.Connected && currentState.errorMessage != null) {
                    DplLogger.logDebug(
                        logTag,
                        "[RC_FLOW][Manager] clear_error_toast reason=ws_connected exec=vps wsConn=connected",
                    )
                    val ui = updatedState.copy(
                        errorMessage = null,
                    )
                    updateStateRef(ui)
                    retryAction = null
                }
                if (isRestored) enterIdleAndPull(trigger = "ws_restored")

                // The restart needs no pending normal-closure restart and both keep-alive jobs
                // idle.
                if (linkType == RcLinkType.VPS &&
                    newState is WsConnectionState.Disconnected &&
                    newState.code == 1000 &&
                    newState.reason.equals("Normal closure", ignoreCase = true) &&
                    retrySessionFrameJob?.isActive != true &&
                    keepAliveJob?.isActive != true &&
                    keepAliveJob2?.isActive != true
                ) {
                    scheduleNormalClosureRestart()
                }
            }
        }
    }

    private var callback: (() -> Unit)? = null

    private val sequenceCounter = AtomicLong()

    /**
     * 等待 VPS WS 连接状态稳定（相对 baselineFailureSeq 判定）。
     * 15 秒内未稳定则返回当前状态。
     */
    suspend fun awaitVpsWsSettled(baselineFailureSeq: Long?): WsConnectionState {
        // Waits up to 15 s for a state settled relative to the failure seq; after that it returns
        // whatever state is current.
        val settled = withTimeoutOrNull(15_000L) {
            wsClient.connectionState
                .first { state -> state.isSettledSince(baselineFailureSeq) }
        }
        return settled ?: wsClient.connectionState.value
    }

    internal fun getPendingPull(): PendingPullController = pendingPull

    /**
     * The single VPS connect slot. connectVps, restartVpsSession and acquireVpsConnectSlot set it,
     * and cancelVpsConnectJobs cancels it.
     */
    internal var activeRecoveryJob: Job? = null

    /**
     * Brings the VPS sandbox session up: waits on a connect operation already in flight,
     * or runs its own recovery while holding the connect slot.
     */
    suspend fun prepareVpsSessionForReadiness(): Result<VpsSandboxStatus> {
        // Brings the VPS sandbox up for a caller that needs it ready. Kicked, offline (with a
        // repair parked), PC and not-logged-in calls fail at once. A connect already in flight is
        // joined for up to 180 s, and the resulting state is judged. Otherwise a
        // prepare-and-connect job runs under the connect slot and its result is awaited, with the
        // slot released in finally.
        if (wsClient.reconnectSuppressed) {
            return Result.failure(RemoteCommandException(RemoteErrorCode.SESSION_KICKED))
        }
        val entryRequest = skipIfOffline("readiness_repair") {
            repairReadiness()
        }
        if (entryRequest) return Result.failure(RemoteCommandException(RemoteErrorCode.NETWORK_ERROR))
        if (linkType != RcLinkType.VPS) {
            return Result.failure(RemoteCommandException(RemoteErrorCode.EXECUTION_ERROR.code, "prepareVpsSessionForReadiness only on VPS manager"))
        }
        if (!isVpsSessionSupported()) {
            reportConnectionGate("readiness_repair", "readiness_repair")
            return Result.failure(RemoteCommandException(RemoteErrorCode.AUTH_REQUIRED))
        }
        connectGuard.set(false)

        // The in-flight job is read on the main thread.
        val inFlight = withContext(Dispatchers.Main.immediate) { activeRecoveryJob?.takeIf { it.isActive } }
        if (inFlight != null) {
            notifyStateChange(
                "readiness_repair",
                "connection_operation_inflight",
            )
            // 120 000 + 60 000 ms, that is 180 s.
            return withTimeoutOrNull(120_000 + 60_000) {
                inFlight.join()
                true
            }
                ?.let {
                    val latestState = wsClient.connectionState.value
                    if (latestState is WsConnectionState.Failed) {
                        return Result.failure(
                            RemoteCommandException(
                                latestState.errorCode?.code ?: RemoteErrorCode.NETWORK_ERROR.code,
                                latestState.reason,
                            ),
                        )
                    }
                    // Connected with a known status succeeds with that status; any other state
                    // fails.
                    resolveSandboxState(latestState, sandboxStatus, "inflight_operation")
                }
                ?: Result.failure(
                    RemoteCommandException(
                        RemoteErrorCode.EXECUTION_ERROR.code,
                        "VPS readiness timed out waiting for inflight connect operation",
                    ),
                )
        }

        // Nothing to do when the socket is connected and the sandbox is already up or warming.
        val currentStatus = sandboxStatus
        // Already connected with the sandbox up or warming: the repair is reported as suppressed
        // and succeeds without work.
        if (wsClient.connectionState.value is WsConnectionState.Connected &&
            currentStatus != null &&
            currentStatus in listOf(VpsSandboxStatus.ACTIVE, VpsSandboxStatus.WARMING)
        ) {
            WorkTelemetry.emitEvent(
                "vps_prepare_suppressed",
                mapOf(
                    "rcLinkType" to linkType.name,
                    "trigger" to "readiness_repair",
                    "reason" to if (currentStatus == VpsSandboxStatus.ACTIVE) "already_active" else "already_warming",
                    "connectionCycleId" to wsClient.connectionCycleId,
                    "prepareRequestId" to wsClient.prepareRequestId,
                    "vpsSessionId" to vpsSessionId,
                ),
            )
            return Result.success(currentStatus)
        }
        ensureVpsConnectPrepared()

        val newJob = scope.async(Dispatchers.IO, start = CoroutineStart.LAZY) {
            var failureContext: RemoteContext? = null
            val entry = "readiness_repair"
            val trigger = "connect_if_needed"
            val connecting = prepareVpsSession(entry, trigger) { context ->
                failureContext = context
            }
            connecting.fold(
                onSuccess = { prepared ->
                    val currentWsState = wsClient.connectionState.value
                    val nextReconnectDelay = if (currentWsState is WsConnectionState.Failed) {
                        currentWsState.seq
                    } else {
                        null
                    }
                    isSessionCurrent(prepared, entry)
                    val state = getRecoveryDelay(nextReconnectDelay)
                    val resolvedStatus = sandboxStatus ?: VpsSandboxStatus.fromValue(prepared.sandboxStatus)
                    onConnectionStateChanged(state, resolvedStatus, entry)
                },
                onFailure = {
                    onVpsPrepareFailed(
                        entry,
                        entry,
                        failureContext,
                        it,
                        true,
                    )
                    Result.failure(it)
                },
            )
        }
        // Losing the slot race cancels the job before it ever started.
        if (!acquireVpsConnectSlot(newJob)) {
            newJob.cancel()
            notifyStateChange(
                "readiness_repair",
                "connection_operation_inflight",
            )
            return Result.failure(
                RemoteCommandException(
                    RemoteErrorCode.EXECUTION_ERROR.code,
                    "VPS readiness repair superseded by another connect operation",
                ),
            )
        }
        newJob.start()
        return try {
            newJob.await()
        } catch (e: CancellationException) {
            // ensureActive rethrows the caller's own cancellation; otherwise the cancelled repair
            // becomes an EXECUTION_ERROR.
            newJob.cancel(e)
            coroutineContext.ensureActive()
            Result.failure(
                RemoteCommandException(
                    RemoteErrorCode.EXECUTION_ERROR.code,
                    e.message ?: "VPS readiness repair cancelled",
                ),
            )
        } catch (e: Throwable) {
            Result.failure(e)
        } finally {
            releaseVpsConnectSlot(newJob)
        }
    }

    /**
     * Marks the request sent only when the socket accepted the reply.
     */
    fun sendRequestText(requestId: String, text: String, cancelled: Boolean): Boolean {
        val sent = sendText(WsMessage.createAskUserResponse(requestId, text, cancelled, targetDeviceId))
        if (sent) {
            RequestStore.markSent(requestId)
        }
        return sent
    }

    private data class MessagePair(val raw: String, val msg: WsMessage)

    /**
     * Starts the state and seq observers and, once, the collector of incoming messages. Each
     * message's text form is built on IO, and the gate then decides whether to accept it. Accepted
     * targets, answers and questions are handled here. Everything else goes first to the control
     * handler, then to the routing handler with its parsed payload.
     */
    fun startMessageObserving() {
        startConnectionStateObserving()
        startSeqRecoveryStateObserving()
        if (job?.isActive == true) return
        DplLogger.logVerbose(
            logTag,
            "[RC_FLOW][Manager] message_observer_start targetDeviceId=${targetDeviceId ?: ""}"
        )
        job = scope.launch {
            wsClient.messageFlow
                .map { message -> MessagePair(message.toString(), message) }
                .flowOn(Dispatchers.IO)
                .collect { pair ->
                    if (!seqGate.tryAccept(pair.raw)) {
                        DplLogger.logVerbose(
                            logTag,
                            "[RC_FLOW][Manager] gate_drop raw=${pair.raw.take(512)}"
                        )
                        return@collect
                    }
                    when (pair.msg) {
                        is WsMessage.SetTarget -> {
                            targetDeviceId = pair.msg.targetDeviceId
                            DplLogger.logVerbose(
                                logTag,
                                "[RC_FLOW][Manager] set_target_apply target=${pair.msg.targetDeviceId}"
                            )
                        }
                        is WsMessage.Answers -> {
                            DplLogger.logVerbose(
                                logTag,
                                "[RC_FLOW][Manager] recv_answers requestId=${pair.msg.requestId} cancelled=${pair.msg.cancelled} hasTarget=${pair.msg.targetDeviceId != null}"
                            )
                            AgentAnswerReceiver.receiveAnswers(
                                requestId = pair.msg.requestId,
                                answers = pair.msg.answers,
                                cancelled = pair.msg.cancelled,
                                targetDeviceId = pair.msg.targetDeviceId,
                                submitMode = pair.msg.submitMode,
                                questionAnnotations = pair.msg.questionAnnotations
                            )
                        }
                        is WsMessage.Question -> {
                            val question = AgentQuestion(
                                requestId = pair.msg.requestId,
                                question = pair.msg.question,
                                context = pair.msg.context,
                                options = pair.msg.options,
                                enabled = true,
                                questionId = pair.msg.questionId,
                                shouldCreateFvcRequest = pair.msg.shouldCreateFvcRequest,
                                questions = pair.msg.questions
                            )
                            DplLogger.logVerbose(
                                logTag,
                                "[RC_FLOW][Manager] recv_question requestId=${pair.msg.requestId} fvcRequest=${pair.msg.shouldCreateFvcRequest} prompt=${pair.msg.question.take(80)}"
                            )
                            AgentQuestionBus.publish(question)
                            // Stored as a new request waiting for the device's action, so a later
                            // answer or cancel can find its mode.
                            RequestStore.storeQuestion(
                                oss = question.context?.oss,
                                askRequestStatus = RequestStatus.ASK_RECEIVED_WAITING_DEVICE_ACTION,
                                isNewRequest = true,
                                askMsg = question
                            )
                        }
                        else -> {
                            DplLogger.logVerbose(
                                logTag,
                                "[RC_FLOW][Manager] skip_non_biz type=${pair.msg.javaClass.simpleName}"
                            )
                            handleWsMessage(pair.msg)
                            handleWsMessage(pair.msg, parseWsMessage(pair.msg))
                        }
                    }
                }
        }
    }

    /**
     * Lists an agent's plugin bindings: the v2 list when agent bindings are enabled, falling back
     * on UNKNOWN_EVENT to the legacy conversation list. Each answer is checked against
     * buildLogKey, so a reset or target change during the call fails it.
     */
    suspend fun getPluginBindings(agentId: String, conversationId: String?): Result<AgentPluginBindings?> = runCatching {
        require(agentId.isNotBlank()) { "agentId is required" }
        val attemptKey = buildLogKey()
        if (isAgentEnabled()) {
            try {
                val params = AgentPluginBindingWire.params(agentId, conversationId)
                val response = sendCommand("agent.pluginBindings.list", params).getOrThrow()
                if (attemptKey != buildLogKey()) error("Plugin binding connection changed")
                return@runCatching AgentPluginBindingWire.parse(response, agentId, v2 = true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // UNKNOWN_EVENT falls back to the conversation-scoped list below.
                if ((error as? RemoteCommandException)?.errorCode != "UNKNOWN_EVENT") throw error
                if (attemptKey != buildLogKey()) error("Plugin binding connection changed")
                bindingSessionId = attemptKey
                bindingStale.value = false
            }
        }
        // The legacy list is per conversation; without a conversation id there is nothing to list
        // and the result is null.
        if (conversationId.isNullOrBlank()) return@runCatching null
        val legacyParams = mapOf("agentId" to agentId, "conversationId" to conversationId)
        val response = sendCommand("plugin.referenced.list", legacyParams).getOrThrow()
        if (attemptKey != buildLogKey()) error("Plugin binding connection changed")
        AgentPluginBindingWire.parse(response, agentId, v2 = false)
    }

    suspend fun startPluginInstall(
        pluginCode: String,
        requestKey: String,
        campaignId: String,
        src: String,
        locale: String,
        flowId: String?,
        installAttemptId: String?
    ): Result<RemoteCommandResponse> = startPluginInstallOutcome(
        pluginCode = pluginCode,
        requestKey = requestKey,
        campaignId = campaignId,
        src = src,
        locale = locale,
        flowId = flowId,
        installAttemptId = installAttemptId
    ).asResult()

    /**
     * VPS only. With no open trace, it opens one with fresh cycle and prepare ids, clears the
     * failure snapshot, stamps the ids on the client, reports the start and arms the 30 s
     * watchdog. With an open trace, it starts the next prepare attempt under the same cycle with a
     * new prepare id. A trace older than 20 minutes is first closed as stale, and a new one is
     * opened. A failed compare-and-set loops and tries again.
     */
    fun beginReadyCycle(trigger: String, nextAction: String): RemoteContext {
        require(linkType == RcLinkType.VPS)
        while (true) {
            val existing = readyTrace.get()
            if (existing == null) {
                val connectionCycleId = UUID.randomUUID().toString()
                val prepareRequestId = UUID.randomUUID().toString()
                val envSnapshot = RemoteEventReporter.captureEnvSnapshot()
                val next = VpsReadyTrace(
                    connectionCycleId = connectionCycleId,
                    startedAtElapsedMs = SystemClock.elapsedRealtime(),
                    trigger = trigger,
                    prepareRequestId = prepareRequestId,
                    envAtStart = envSnapshot
                )
                // Only one caller can open the trace; a loser loops and continues the winner's
                // cycle.
                if (readyTrace.compareAndSet(null, next)) {
                    terminalSnapshot.set(null)
                    wsClient.connectionCycleId = connectionCycleId
                    wsClient.prepareRequestId = prepareRequestId
                    RemoteEventReporter.reportVpsReady(linkType, trigger, connectionCycleId, true)
                    startVpsReadyTracking(connectionCycleId)
                    return RemoteContext(connectionCycleId, prepareRequestId, trigger, envSnapshot, nextAction)
                }
            } else {
                // 20 minutes is 1 200 000 ms since the trace started.
                if (isReadyTraceStale(existing)) {
                    clearReadyTrace(existing, "stale_trace_superseded")
                    continue
                }
                val nextAttempt = existing.prepareAttempt + 1
                val nextRequestId = UUID.randomUUID().toString()
                // For example, attempt 2 becomes 3 with a fresh prepare request id, under the same
                // cycle id.
                if (readyTrace.compareAndSet(existing, existing.copy(prepareAttempt = nextAttempt, prepareRequestId = nextRequestId))) {
                    wsClient.connectionCycleId = existing.connectionCycleId
                    wsClient.prepareRequestId = nextRequestId
                    return RemoteContext(
                        connectionCycleId = existing.connectionCycleId,
                        prepareRequestId = nextRequestId,
                        trigger = trigger,
                        envSnapshot = RemoteEventReporter.captureEnvSnapshot(),
                        nextAction = nextAction
                    )
                }
            }
        }
    }

    /**
     * Empty when the member has no token.
     */
    fun getAccessToken(): String = MemberInterface.getInstance().accessToken.orEmpty()

    /** The token the socket authenticates with, as the connect paths pair it with their URL. */
    fun getRemoteSessionId(): String = getAccessToken()

    internal val remoteSessionId: String get() = getRemoteSessionId()

    /**
     * Prepares a session; the service calls completeAttempt, which opens or continues the ready
     * cycle and fills contextRef. A failure, when a cycle is open, is reported against it and kept
     * for recovery. Cancellation abandons that cycle's trace and is rethrown.
     */
    suspend fun prepareVpsSession(trigger: String, nextAction: String, onContextReady: (RemoteContext) -> Unit): Result<VpsPrepareSession> {
        val contextRef = Ref.ObjectRef<RemoteContext?>()
        try {
            val result = vpsSessionService.prepareSession {
                completeAttempt(trigger, nextAction, contextRef, onContextReady)
            }
            // The version is stored from a successful prepare before any connect.
            result.getOrNull()?.let { setVpsVersion(it.vpsVersion) }
            result.exceptionOrNull()?.let { error ->
                contextRef.element?.let { context ->
                    reportVpsReadyFailure(
                        failureStage = "prepare_session",
                        errorCode = (error as? RemoteCommandException)?.errorCode ?: RemoteErrorCode.NETWORK_ERROR.code,
                        errorMsg = error.message ?: "VPS prepareSession failed",
                        matchingContext = context,
                        matchingConnectionCycleId = null,
                        matchingPrepareRequestId = null,
                        rememberForRecovery = true
                    )
                }
            }
            return result
        } catch (error: CancellationException) {
            // Cancelled mid-prepare: the cycle opened by completeAttempt is abandoned as
            // prepare_cancelled.
            contextRef.element?.let { abandonReadyTrace("prepare_cancelled", it) }
            throw error
        }
    }

    /**
     * The request leaves the store only once the socket accepted the answers.
     */
    fun submitAnswers(
        requestId: String,
        answers: Map<String, Any?>,
        cancelled: Boolean,
        mode: String,
        annotations: Map<String, Any?>?
    ): Boolean {
        val sent = sendText(WsMessage.createAskUserAnswersResponse(requestId, answers, cancelled, targetDeviceId, mode, annotations))
        if (sent) RequestStore.removeRequest(requestId)
        return sent
    }

    /** Answers a confirmation (video generate form) request; removed from the store once sent. */
    fun sendRequestResponse(
        requestId: String,
        confirmed: Boolean,
        finalParams: Map<String, Any?>?,
        cancelled: Boolean
    ): Boolean {
        val sent = sendText(WsMessage.createVideoGenerateResponse(requestId, confirmed, finalParams, cancelled, targetDeviceId))
        if (sent) RequestStore.removeRequest(requestId)
        return sent
    }



    @Volatile
    private var lastKnownSandboxStatus: VpsSandboxStatus? = null

    // Connected over the websocket and bound to a VPS.
    fun isVpsConnected(): Boolean {
        return wsClient.connectionState.value is WsConnectionState.Connected && isVps()
    }

    /**
     * Action get reads the active conversation; setActiveConversation sends action set.
     */
    suspend fun getActiveConversation(): Result<RemoteCommandResponse> {
        return sendCommand(
            event = CMD_CONVERSATION_ACTIVE,
            params = mapOf("action" to "get")
        )
    }

    suspend fun getPluginInstallStatus(
        jobId: String,
    ): Result<RemoteCommandResponse> =
        getPluginInstallStatusOutcome(jobId).asResult()

    suspend fun getPluginInstallStatusOutcome(jobId: String): RemoteCommandOutcome =
        sendCommandOutcome(event = CMD_PLUGIN_INSTALL_STATUS, params = PluginInstallCommandParams.status(jobId))

    /**
     * Plugin install start; nulls in the built params are dropped before sending.
     */
    suspend fun startPluginInstallOutcome(
        pluginCode: String,
        requestKey: String,
        campaignId: String,
        src: String,
        locale: String,
        flowId: String?,
        installAttemptId: String?,
    ): RemoteCommandOutcome = sendCommandOutcome(
        event = CMD_PLUGIN_INSTALL_START,
        params = PluginInstallCommandParams.start(
            pluginCode,
            requestKey,
            campaignId,
            src,
            locale,
            flowId,
            installAttemptId,
        ),
    )

    // ---- Members the joined pieces call that none of them defines ----

    // The VPS warm-up the pieces hand to the pairing service: one job at a time; settle() tells
    // whether the session may be connected now: not when the last warm-up could not prepare it.
    @Volatile private var warmupJob: Job? = null
    /**
     * Epoch of the last warm-up started; a warm-up still running for the same epoch is not started
     * twice.
     */
    @Volatile private var warmupEpoch = -1L
    /**
     * Outcome of the last finished warm-up; null until one finishes.
     */
    @Volatile private var warmupOutcome: Outcome? = null

    /**
     * A running warm-up for a different epoch is followed by a new one without cancelling the old
     * job.
     */
    private fun RcPairingService.startVpsSessionWarmup(epoch: Long) {
        if (warmupJob?.isActive == true && warmupEpoch == epoch) return
        warmupEpoch = epoch
        warmupJob = scope.launch(Dispatchers.IO) { warmupOutcome = ensureVpsPairedSessionReady() }
    }

    private fun RcPairingService.inFlight(): Job? = warmupJob?.takeIf { it.isActive }

    /**
     * A warm-up that never ran, or one that finished with a session, counts as settled.
     */
    private fun RcPairingService.settle(): Boolean = warmupOutcome !is Outcome.Skipped

    /**
     * Needs a positive device id and a non-blank session id. Otherwise a Skipped outcome carries
     * the error code, using EXECUTION_ERROR when the failure was not a RemoteCommandException or
     * there was no failure.
     */
    private suspend fun RcPairingService.ensureVpsPairedSessionReady(): Outcome {
        val result = prepareVpsSession("warmup", "warmup") {}
        val session = result.getOrNull()
        if (session != null && session.vpsDeviceId > 0 && session.sessionId.isNotBlank()) {
            return Outcome.DeviceSession(session.vpsDeviceId, session.sessionId)
        }
        val error = result.exceptionOrNull() as? RemoteCommandException
            ?: RemoteCommandException(RemoteErrorCode.EXECUTION_ERROR.code, "VPS session not prepared")
        return Outcome.Skipped(error.errorCode, error)
    }

    /** Every frame the hub dispatches counts as link activity. */
    private fun handleHubEvent(event: WsFrameDispatcher.DispatchEvent) {
        lastActivityMs = SystemClock.elapsedRealtime()
    }

    private fun createAuxiliaryController(): RcWorkspaceClient = workspaceClient

    private fun markTransportReady(source: String) {
        DplLogger.logVerbose(logTag, "[RC_FLOW][Manager] transport_ready source=$source")
    }

    /**
     * Clears bindingStale, so bindings count as current after a socket open.
     */
    private fun markSessionReady(source: String) {
        bindingStale.value = false
        DplLogger.logVerbose(logTag, "[RC_FLOW][Manager] session_ready source=$source")
    }

    /**
     * Clears the watchdog key only when it equals the finished request id.
     */
    private fun onStreamFinished(requestId: String, finalSeq: Int) {
        if (activeRequestId == requestId) activeRequestId = null
        SeqLog.get().i("[manager] stream_finished rid=$requestId finalSeq=$finalSeq")
    }

    /** After a ready-recovery probe: a seq floor that moved means the windows start over. */
    private fun resetSeqBaseline(epoch: Long, seqFloorAdvanced: Boolean) {
        // Only an ACTIVE answer within the same epoch clears the seq state.
        if (!seqFloorAdvanced || epoch != vpsConnectionEpoch.get()) return
        runOnSeqGateThread { seqGate.clearAll() }
    }

    fun getClientId(): String? = wsClient.currentAppDeviceId

    fun getLocalProjectId(): String? = workSpace?.identity

    val executionPlane: String get() = linkType.name.lowercase()

    /**
     * Last UI state published by the connection-state observer, its only writer.
     */
    private val uiStateRef = AtomicReference(RemoteLinkUiState())

    private fun updateStateRef(state: RemoteLinkUiState) {
        uiStateRef.set(state)
    }

    // Close reasons from the gateway's control plane read "control_plane:<trigger>"; connect
    // failures among them "control_plane:connect_<trigger>".
    private fun String.isControlPlaneFailureReason(): Boolean = startsWith(CONTROL_PLANE_PREFIX)

    /**
     * For example, control_plane:connect_auth matches, while control_plane:close does not.
     */
    private fun String.isConnectControlPlaneFailure(): Boolean = startsWith(CONTROL_PLANE_PREFIX + "connect_")

    /**
     * Returns the reason without the control_plane: prefix, keeping connect_ at its front.
     */
    private fun String.toConnectControlPlaneTriggerOrNull(): String? =
        if (isConnectControlPlaneFailure()) removePrefix(CONTROL_PLANE_PREFIX) else null

    private fun reportControlPlaneStatus(payload: WsControlPlaneStatusPayload, flushBoundInbox: Boolean) {
        WorkTelemetry.emitEvent(
            "ws_control_plane_status",
            mapOf(
                "rcLinkType" to linkType.name,
                "connectionId" to payload.connectionId,
                "event" to payload.event,
                "controlPlaneState" to payload.controlPlaneState,
                "code" to payload.code,
                "reason" to payload.reason,
                "explicitDisconnect" to payload.explicitDisconnect,
                "flushBoundInbox" to flushBoundInbox,
            ),
        )
    }

    /**
     * The client's session id first, then vpsSessionId.
     */
    private fun effectiveWsSessionId(): String? = wsClient.vpsSessionId ?: vpsSessionId

    private fun connectSessionWs() {
        connectVps("ws_error_retry")
    }

    /** Back on the socket: recovery thaws and pending pulls are asked again. */
    private fun enterIdleAndPull(trigger: String) {
        DplLogger.logVerbose(logTag, "[RC_FLOW][Manager] enter_idle_and_pull trigger=$trigger")
        onSeqRecoveryConnectionState(wsClient.connectionState.value)
        pendingPull.probeMatching()
    }

    @Volatile private var retrySessionFrameJob: Job? = null

    /**
     * Restarts the session one second after a normal closure. The job is kept so the observer does
     * not schedule a second one while it waits.
     */
    private fun scheduleNormalClosureRestart() {
        retrySessionFrameJob = scope.launch {
            delay(NORMAL_CLOSURE_RESTART_DELAY_MS)
            restartVpsSession("normal_closure")
        }
    }

    /**
     * Retry parked by prepareVpsSessionForReadiness while offline; its result is not used.
     */
    private fun repairReadiness() {
        scope.launch { prepareVpsSessionForReadiness() }
    }

    /** The sandbox status a settled socket stands for: a failed socket fails with its error. */
    private fun resolveSandboxState(
        state: WsConnectionState,
        status: VpsSandboxStatus?,
        source: String,
    ): Result<VpsSandboxStatus> = when {
        // Failed uses its error code, or NETWORK_ERROR; Connected with a known status succeeds;
        // anything else fails, naming the source.
        state is WsConnectionState.Failed -> Result.failure(
            RemoteCommandException(state.errorCode?.code ?: RemoteErrorCode.NETWORK_ERROR.code, state.reason),
        )
        state is WsConnectionState.Connected && status != null -> Result.success(status)
        else -> Result.failure(
            RemoteCommandException(RemoteErrorCode.EXECUTION_ERROR.code, "VPS not ready after $source"),
        )
    }

    /** Applies a freshly prepared session and connects its socket. */
    private fun isSessionCurrent(session: VpsPrepareSession, trigger: String): Boolean {
        // Copies the session into the trace and connects; returns whether a connect was started.
        applyPrepareSession(session)
        return tryConnectVps(session, trigger)
    }

    private suspend fun getRecoveryDelay(baselineFailureSeq: Long?): WsConnectionState =
        awaitVpsWsSettled(baselineFailureSeq)

    private fun onConnectionStateChanged(
        state: WsConnectionState,
        status: VpsSandboxStatus?,
        source: String,
    ): Result<VpsSandboxStatus> = resolveSandboxState(state, status, source)

    /**
     * Shared by all managers: LOCK and lastEpochSeen throttle the no-network toast across
     * instances.
     */
    companion object Companion {
        private val LOCK = Any()
        // Elapsed-realtime time of the last no-network toast.
        private var lastEpochSeen: Long = 0L

        private const val REASON_RECONNECT = "reconnect"
        private const val CONTROL_PLANE_PREFIX = "control_plane:"
        // Delay before restarting after a normal closure.
        private const val NORMAL_CLOSURE_RESTART_DELAY_MS = 1_000L
        private const val REASON_RECOVERY = "recovery"
        private const val REASON_READINESS_REPAIR = "readiness_repair"
        private const val PREPARE_RESPONSE = "prepare_response"
        private const val WEBSOCKET = "websocket"
        private const val STATUS_QUERY = "status_query"
        private const val SANDBOX_STATUS = "sandbox_status"
        private const val REASON_TERMINAL_LANDED = "terminal_landed"
        private const val PROBE_READY_RECOVERY = "ready_recovery_probe"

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
        private const val FIVE_MINUTES_MS = 300_000L
        private const val SHORT_TIMEOUT_MS = 5_000L
        private const val CONNECT_TIMEOUT_MS = 120_000L
        private const val RECOVERY_TIMEOUT_MS = 1_200_000L
        private const val RETRY_DELAY_MS = 30_000L
        private const val FIFTEEN_SECONDS_MS = 15_000L
        private const val LONG_TIMEOUT_MS = 180_000L
        private const val ACK_TIMEOUT_MS = 8_000L
        const val REASON_CYCLE_ID_MISMATCH = "cycle_id_mismatch"
        const val REASON_PREPARE_REQUEST_ID_MISMATCH = "prepare_request_id_mismatch"
        const val STAGE_PREPARE_SESSION = "prepare_session"
        const val STAGE_WS_CONNECT = "ws_connect"
        const val STAGE_SANDBOX_WARMING = "sandbox_warming"
        const val CONFIG_NAMESPACE = "accio_remote_control"
        const val CONFIG_KEY_KEEP_ALIVE_INTERVAL_SECONDS = "vps_keep_alive_interval_seconds"
        const val KEY_VPS_KEEP_ALIVE_INTERVAL_SECONDS = "vps_keep_alive_interval_seconds"

    // 陈旧 trace 被取代时使用的原因
      private val EMPTY = ParsedPayload(null, null)

      fun empty(): ParsedPayload = EMPTY

        const val CHANNEL_WEBSOCKET = "websocket"
        const val RESULT_FAIL = "fail"
        const val TIMEOUT_LONG_MS = 15_000L
        const val TIMEOUT_SHORT_MS = 8_000L

        private val lock = Any()



        // 20 min

        private const val CMD_CONVERSATION_ACTIVE = "conversation.active"
        private const val CMD_PLUGIN_INSTALL_START = "plugin.install.start"
        private const val CMD_PLUGIN_INSTALL_STATUS = "plugin.install.status"
    }
}
