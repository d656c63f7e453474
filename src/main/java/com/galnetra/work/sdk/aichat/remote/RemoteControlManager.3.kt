package com.galnetra.work.sdk.aichat.remote

import android.alibaba.member.base.MemberInterface
import android.os.SystemClock
import com.galnetra.work.sdk.aichat.model.Attachment
import com.galnetra.work.sdk.aichat.remote.command.RcPairingService
import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.AgentHubInstallJobCommandParams
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandOutcome
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.websocket.WsClient
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import com.galnetra.work.sdk.aichat.store.RequestStore
import com.galnetra.work.sdk.aichat.ws.seq.SeqGate
import com.galnetra.work.sdk.aichat.ws.seq.SeqLog
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowRegistry
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.alibaba.fastjson.JSONObject
import kotlin.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.UUID
import unnamed.ConversationStore
import unnamed.DplLogger
import unnamed.SeqStateStore
import unnamed.WsFrameDispatcher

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
class RemoteControlManager(
    private val linkType: RcLinkType,
    private val logTag: String,
    private val wsClient: WsClient,
    private val pairingService: RcPairingService,
    private val vpsSessionService: VpsSessionService,
    private val eventHub: WsFrameDispatcher,
    private val seqWindowRegistry: SeqWindowRegistry,
    private val conversationStore: ConversationStore,
    private val seqGate: SeqGate,
    private val scope: CoroutineScope,
) {
    companion object {
        const val KEY_VPS_KEEP_ALIVE_INTERVAL_SECONDS = "vps_keep_alive_interval_seconds"

        /**
         * JvmField exposes LOCK to Java as a static field.
         */
        @JvmField
        val LOCK = Any()
    }

    class ParsedPayload(val json: JSONObject?, val rawJson: String?) {
        companion object {
            /**
             * empty() always returns this one shared instance.
             */
            private val EMPTY = ParsedPayload(null, null)

            fun empty(): ParsedPayload = EMPTY
        }
    }

    sealed class SessionResolution {
        class Skipped(val skipReason: String, val error: RemoteCommandException) : SessionResolution()

        class Resolved(val deviceId: Long, val sessionId: String) : SessionResolution()
    }

    private var probeJob: Job? = null
    private var keepAliveJob: Job? = null
    @Volatile
    private var cycleJob: Job? = null

    private var lastActivityAtMs: Long = 0L
    private var pairedDeviceId: Long? = null
    private var sessionId: String? = null
    @Volatile
    private var sandboxStatus: VpsSandboxStatus? = null
    @Volatile
    private var spaceSnapshot: RemoteSpaceSnapshot? = null

    var onSessionReady: (() -> Unit)? = null
    var onSessionClosed: (() -> Unit)? = null
    var onSpaceSnapshotChanged: ((RemoteSpaceSnapshot) -> Unit)? = null
    var onSandboxStatusChanged: ((VpsSandboxStatus) -> Unit)? = null

    private var workspaceId: String = ""
    private var targetDeviceId: String? = null

    private var sessionJob: Job? = null

    private val _readyFlow = MutableStateFlow(false)

    /**
     * 5 * 60 * 1000 = 300000 ms, a five-minute sweep interval.
     */
    private val seqWindowSweepIntervalMs = 5 * 60 * 1000L

    fun startSeqRecoveryStateObserving() {
        // The sweep is started before the probe guard, so a second call still ensures the sweep
        // runs. The sweep has its own guard against duplicates.
        startSeqWindowSweep()
        if (probeJob?.isActive == true) return
        probeJob = scope.launch {
            // Only changes in connectivity reach the handler. Repeated states with the same
            // isConnected value are dropped, so each connect or disconnect is handled once.
            wsClient.connectionState
                .distinctUntilChangedBy(WsConnectionState.Companion::isConnected)
                .collect { state -> onSeqRecoveryConnectionState(state) }
        }
    }

    // Periodically prunes seq state and drops stale seq windows with their recovery and pull state.
    private fun startSeqWindowSweep() {
        // sessionJob holds the sweep loop here. While it is active, calling again does not start a
        // second loop.
        if (sessionJob?.isActive == true) return
        sessionJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first sweep runs one full interval after start,
                // not immediately.
                delay(seqWindowSweepIntervalMs)
                // Pruning and eviction run on the serial queue, so they never interleave with
                // other seq work queued there.
                runOnSerialQueue {
                    seqStateStore.prune()
                    val evicted = seqWindowRegistry.closeStale()
                    if (evicted.isNotEmpty()) {
                        SeqLog.getInstance().i("[manager] sweep_stale_windows count=${evicted.size} rids=$evicted")
                        // Evicted windows are reported first, then each rid's recovery state is
                        // cleared, then their pending pulls.
                        gapRecoveryController.onWindowsEvicted(evicted)
                        for (rid in evicted) gapRecoveryController.clearRequest(rid)
                        pendingPullController.clearRequests(evicted)
                    }
                }
            }
        }
    }

    // Answers a stored pending request as cancelled, in the form its mode expects.
    fun sendStoredRequest(requestId: String): Boolean {
        val stored = RequestStore.findRequest(requestId)
        // A missing stored request or a null modeName falls back to "chat". That reaches the else
        // branch and sends an empty, cancelled ask-user response.
        val message = when (stored?.modeName ?: "chat") {
            "fields", "palette", "form" -> WsMessage.createAskUserAnswersResponse(
                interactiveId = requestId,
                answers = emptyMap(),
                cancelled = true,
                targetManagedAgentId = targetDeviceId,
                modeName = stored?.modeName ?: "chat"
            )
            "video_generate" -> WsMessage.createVideoGenerateResponse(
                requestId = requestId,
                confirmed = false,
                cancelled = true,
                targetManagedAgentId = targetDeviceId
            )
            else -> WsMessage.createAskUserResponse(
                requestId = requestId,
                response = "",
                cancelled = true,
                targetManagedAgentId = targetDeviceId
            )
        }
        val sent = sendText(message)
        // The stored request is removed only after a successful send. On failure it stays in the
        // store.
        if (sent) {
            RequestStore.removeRequest(requestId)
        }
        return sent
    }

    suspend fun getAgentList(pageIndex: Int, pageSize: Int, language: String): Result<RemoteCommandResponse> {
        return sendCommand("agent.list", mapOf("pageIndex" to pageIndex, "pageSize" to pageSize, "language" to language))
    }

    suspend fun getAgentInstallStatus(jobId: String): Result<RemoteCommandResponse> {
        return getAgentInstallStatusOutcome(jobId).asResult()
    }

    suspend fun getAgentInstallStatusOutcome(jobId: String): RemoteCommandOutcome {
        return sendCommandOutcome("agent.install.status", AgentHubInstallJobCommandParams.status(jobId))
    }

    suspend fun getReferencedPluginIds(conversationId: String): Result<RemoteCommandResponse> {
        return sendCommand("plugin.referenced.list", mapOf("conversationId" to conversationId))
    }

    fun getWorkspaceId(): String {
        return workspaceId
    }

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
        val normalizedAgentId = agentId?.trim().orEmpty()
        // If getUserId throws or returns null, uid becomes empty and tid uses a random id instead.
        val uid = runCatching { MemberInterface.getInstance().getUserId() }.getOrNull().orEmpty()
        // Example: uid "42" at 1000 ms gives "AI_AccioWork_42_1000". With no uid, the 32 hex chars
        // of a dashless UUID take its place.
        val tid = "AI_AccioWork_${uid.ifEmpty { UUID.randomUUID().toString().replace("-", "") }}_${System.currentTimeMillis()}"
        // Example: "user-1000-a1b2c3", with the millis followed by the first 6 chars of a dashless
        // UUID.
        val bizId = "user-${System.currentTimeMillis()}-${UUID.randomUUID().toString().replace("-", "").take(6)}"
        // elapsedRealtime is monotonic, so costMs is not skewed by wall-clock changes.
        val chatStartedAtMs = SystemClock.elapsedRealtime()
        val askCid = normalizedAgentId.takeIf { it.isNotEmpty() }
        RemoteEventReporter.reportAskStart(
            linkType = linkType,
            tid = tid,
            bizId = bizId,
            conversationId = conversationId,
            agentId = askCid,
            modelName = model,
            questionLen = message.length,
            attachmentCount = attachments.size,
            referencedSkillCount = skills.size,
            fields = extraAskStartParams
        )
        eventHub.beginChatTrack(
            conversationId = conversationId,
            tid = tid,
            bizId = bizId,
            agentId = askCid,
            agentName = agentName,
            mode = agentType
        )
        // This only logs. The message is still sent without an agent id or conversation id.
        if (normalizedAgentId.isEmpty() || conversationId.isNullOrBlank()) {
            val absCid = conversationId.orEmpty()
            DplLogger.i(logTag, "[CHAT_FLOW] fields_deferred linkType=$linkType cid=${absCid.ifEmpty { "none" }} agentId=${normalizedAgentId.ifEmpty { "none" }} " +
                "agentType=${agentType.orEmpty()} requestId=$tid")
        }
        // The outbound message is bound to tid and bizId before the send is attempted.
        eventHub.bindOutboundUserMessage(conversationId, clientId, tid, bizId)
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
            // Pull and gap tracking start only for VPS links, and only after the frame was
            // actually sent.
            if (isVps()) {
                pendingPull.onRequestSent(tid)
                gapRecovery.onRequestSent(tid)
            }
            RemoteEventReporter.reportAskSuccess(
                linkType = linkType,
                tid = tid,
                bizId = bizId,
                conversationId = conversationId,
                agentId = askCid,
                costMs = SystemClock.elapsedRealtime() - chatStartedAtMs
            )
        } else {
            RemoteEventReporter.reportAskFail(
                linkType = linkType,
                tid = tid,
                bizId = bizId,
                conversationId = conversationId,
                agentId = askCid,
                errorMsg = "ws_send_failed",
                result = "ws_send_failed"
            )
            // On a failed send, the track begun above is removed, so it does not outlive the
            // request.
            eventHub.removeTrackSession(tid)
        }
        return sent
    }

    /**
     * Synchronized so concurrent callers cannot both cancel the old loop and each launch a new
     * one.
     */
    @Synchronized
    fun startVpsKeepAlive() {
        // If any precondition fails, the method returns and leaves an existing keep-alive job
        // untouched.
        if (linkType != RcLinkType.VPS) return
        val connected = wsClient.connectionState.value is WsConnectionState.Connected
        if (!connected) return
        if (sandboxStatus != VpsSandboxStatus.ACTIVE) return
        if (getActiveSessionId() == null) return
        // The previous loop is cancelled before the new one is launched, so only one loop runs at
        // a time.
        keepAliveJob?.cancel()
        val intervalMs = getKeepAliveIntervalMillis()
        DplLogger.v(logTag, "[RC_FLOW][Manager] vps_keep_alive_start intervalMs=$intervalMs sessionId=${sessionId.orEmpty()}")
        keepAliveJob = scope.launch(Dispatchers.IO) {
            while (true) {
                // The first keep-alive is sent one interval after start.
                delay(intervalMs)
                if (!isActive) {
                    break
                }
                val result = vpsSessionService.keepAlive()
                result.onFailure { error ->
                    val message = error.message.orEmpty()
                    when {
                        // Not-running errors mark the sandbox STOPPED, clear the session and end
                        // this loop. Paused errors only set PAUSED and the loop keeps going. Any
                        // other failure is logged and retried next interval.
                        message.contains("not running") ||
                            message.contains("SANDBOX_NOT_RUNNING") ||
                            message.contains("404006") -> {
                            sandboxStatus = VpsSandboxStatus.STOPPED
                            setSessionId(null)
                            // This cancels the job running this loop. The loop stops at its next
                            // suspension point.
                            keepAliveJob?.cancel()
                        }

                        message.contains("PAUSED") || message.contains("404004") -> {
                            sandboxStatus = VpsSandboxStatus.PAUSED
                        }

                        else -> {
                            DplLogger.e(logTag, "[RC_FLOW][Manager] vps_keep_alive_fail error=${error.message}")
                        }
                    }
                }.onSuccess {
                    // sessionId is read when the report is made, not when the loop started.
                    RemoteEventReporter.reportSessionKeepAlive(linkType, sessionId)
                    DplLogger.v(logTag, "[RC_FLOW][Manager] vps_keep_alive_success")
                }
            }
        }
    }

    fun reconnectWs() {
        // This only resets the closing flag on the client.
        wsClient.resetClosingFlag()
    }

    fun reconnectWsClear(conversationId: String) {
        conversationStore.clear(conversationId)
    }
}
