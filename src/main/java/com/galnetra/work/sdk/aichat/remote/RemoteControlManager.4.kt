package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.command.RcPairingService
import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.AccioWorkSpaceVO
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.websocket.WsClient
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import com.galnetra.work.sdk.aichat.remote.websocket.WsNetworkMonitor
import com.galnetra.work.sdk.aichat.ws.seq.PullIdleWait
import com.galnetra.work.sdk.aichat.ws.seq.SeqCoordinator
import com.galnetra.work.sdk.aichat.ws.seq.SeqGate
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowRegistry
import com.alibaba.fastjson.JSONObject
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import unnamed.DplLogger
import unnamed.IntRange
import unnamed.PullGapResult
import unnamed.RangeFetchCodec

class RemoteControlManager(
    private val logTag: String,
    private val wsClient: WsClient,
    private val pairingService: RcPairingService,
    private val vpsSessionService: VpsSessionService,
    private val seqWindowRegistry: SeqWindowRegistry,
    private val seqCoordinator: SeqCoordinator,
    private val scope: CoroutineScope
) {

    companion object {
        const val NO_TIMEOUT = -1L

        const val SHORT_TIMEOUT_MS = 5_000L

        const val CONNECT_TIMEOUT_MS = 120_000L

        const val PREPARE_REQUEST_ID_MISMATCH = "prepare_request_id_mismatch"
        const val PROBE_READY_RECOVERY = "ready_recovery_probe"

        const val REASON_TERMINAL_LANDED = "terminal_landed"
        const val REASON_RECONNECT = "reconnect"
    }

    @Volatile
    private var sandboxJob: Job? = null

    @Volatile
    private var cycleJob: Job? = null

    @Volatile
    private var activeRequestId: String? = null

    @Volatile
    private var spaceSnapshot: RemoteSpaceSnapshot? = null

    private var pendingAction: (() -> Unit)? = null

    private var targetDeviceId: String? = null

    private var workSpace: AccioWorkSpaceVO? = null

    @Volatile
    private var lastActivityMs: Long = 0L

    /**
     * Guarded by synchronized(peerCache).
     */
    private val peerCache = LinkedHashMap<String, Long>()

    private val generation = AtomicLong()

    private val requestCounter = AtomicLong()

    /**
     * Lock object for workSpace.
     */
    private val spaceReady = Any()

    private val bindingStale = MutableStateFlow(false)

    class ParsedPayload(
        val json: JSONObject?,
        val rawJson: String?
    ) {
        companion object Factory {
            val EMPTY = ParsedPayload(null, null)
        }
    }

    sealed class Outcome {
        class Skipped(val skipReason: String, val error: RemoteCommandException) : Outcome()
        class DeviceSession(val deviceId: Long, val sessionId: String) : Outcome()
    }

    private val seqGate: SeqGate = SeqGate(seqWindowRegistry = seqWindowRegistry)

    fun getSeqGate(): SeqGate = seqGate

    // Tries the WebSocket pull first unless MTOP is forced, then falls back to MTOP.
    private suspend fun pullGapRange(
        requestId: String,
        ranges: List<IntRange>,
        maxUnits: Int,
        maxBytes: Int,
        timeoutMs: Long,
        forceMtop: Boolean
    ): PullGapResult? {
        // The returned result carries no units and no missing ranges. Coverage is tracked in the
        // request's seq window, which pullGapViaWebSocket polls, not in this value.
        if (!forceMtop && isConnected() && pullGapViaWebSocket(requestId, ranges, maxUnits, maxBytes, timeoutMs)) {
            return PullGapResult(
                units = emptyList(),
                fullScan = false,
                retryInSec = null,
                missingRanges = emptyList(),
                null
            )
        }
        // Logged only when the socket path was allowed, so a forced MTOP pull stays quiet.
        if (!forceMtop) {
            DplLogger.logVerbose(
                logTag,
                "[recovery] pull_use_mtop rid=$requestId " +
                    "ws=${wsClient.connectionState.value} peer=${currentVersion().ifEmpty { "none" }} " +
                    "canPending=${isVps()}"
            )
        }
        // With no usable network MTOP is not attempted, and the caller gets null, the same as a
        // failed pull.
        if (!WsNetworkMonitor.isNetworkUsable()) return null
        return pullGapViaMtop(requestId, ranges, maxUnits, maxBytes, timeoutMs)
    }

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
        // A send failure, a non-success response and an unparseable result all collapse to null.
        return sendCommand("message.pull_range", body, timeoutMs).getOrNull()
            ?.takeIf { it.success }?.let { RangeFetchCodec.parseFetchResponse(it.data?.result) }
    }

    private suspend fun pullGapViaWebSocket(
        requestId: String,
        ranges: List<IntRange>,
        maxUnits: Int,
        maxBytes: Int,
        timeoutMs: Long
    ): Boolean {
        // A failed send returns false, so pullGapRange falls through to MTOP instead of waiting on
        // a request that never left.
        if (!sendText(
                WsMessage.pullRange(
                    requestId = requestId,
                    ranges = ranges,
                    maxUnits = maxUnits,
                    maxBytes = maxBytes,
                    targetDeviceId = targetDeviceId
                )
            )
        ) {
            DplLogger.logError(logTag, "[recovery] ws_pull_send_failed rid=$requestId")
            return false
        }
        val wait = PullIdleWait(absTimeoutMs = timeoutMs, now = { System.currentTimeMillis() })
        // Polls every 50 ms. lastActivityMs is passed in on each poll so the idle decision can use
        // the most recent activity time.
        while (true) {
            val window = seqWindowRegistry.windowFor(requestId)
            // A true result means only that the wait ended: FILLED, IDLE_TIMEOUT and ABS_TIMEOUT
            // all return true, so a socket pull that timed out still skips the MTOP fallback.
            when (wait.decide(window != null && window.covers(ranges), lastActivityMs)) {
                PullIdleWait.Decision.CONTINUE -> delay(50)
                PullIdleWait.Decision.FILLED,
                PullIdleWait.Decision.IDLE_TIMEOUT,
                PullIdleWait.Decision.ABS_TIMEOUT -> return true
            }
        }
    }

    fun sendConversationRequest(conversationId: String, agentId: String?): Boolean =
        sendText(WsMessage.conversationRequest(conversationId, agentId, targetDeviceId))

    suspend fun stopChannel(channelId: String): Result<RemoteCommandResponse> =
        sendCommand("channel.stop", mapOf("channelId" to channelId))

    suspend fun getSkillList(
        agentId: String = ""
    ): Result<RemoteCommandResponse> {
        // A blank agentId leaves the key out rather than sending an empty value.
        val params = buildMap<String, Any> {
            if (agentId.isNotBlank()) put("agentId", agentId)
        }
        return sendCommand("skill.list", params)
    }

    fun observeConnected(): StateFlow<Boolean> {
        isAgentEnabled()
        return bindingStale
    }

    private fun startVpsReadyTracking(connectionCycleId: String) {
        cycleJob?.cancel()
        activeRequestId = connectionCycleId
        cycleJob = scope.launch {
            kotlinx.coroutines.delay(30_000L)
            val trace = pendingPrepare.get() ?: return@launch
            // A newer cycle or a different pending prepare makes this timer a no-op, so a stale
            // cycle never reports a timeout.
            if (trace.connectionCycleId != connectionCycleId) return@launch
            // Phase names the step that had not finished: with no session it is the prepare, with
            // a warming sandbox it is the sandbox, otherwise the socket connect.
            val phase =
                if (trace.sessionId == null) "prepare_session"
                else if (trace.sandboxStatus == VpsSandboxStatus.WARMING.value) "sandbox_warming"
                else "ws_connect"
            RemoteEventReporter.reportVpsReadyTimeoutFromTrace(
                linkType = getLinkType(),
                trace = trace,
                timeoutMs = 30_000L,
                phase = phase,
                lastKnownSeq = getLastSeq()?.toString(),
                stopReason = recoveryStateFlow.value.warmingCycle
            )
            // Clears the fields only if no later call has replaced this cycle, so a newer watchdog
            // is not wiped.
            if (activeRequestId == connectionCycleId) {
                cycleJob = null
                activeRequestId = null
            }
        }
    }

    private fun resetSpace() {
        // Lock order is requestCounter first, then spaceReady or peerCache. Code that holds both
        // must keep this order.
        synchronized(requestCounter) {
            spaceSnapshot = null
            requestCounter.incrementAndGet()
            synchronized(spaceReady) { workSpace = null }
        }
    }

    /**
     * Unlike resetSpace, this also bumps generation and clears peerCache.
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
}
