package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.AccioWorkSpaceVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsPrepareSession
import com.galnetra.work.sdk.aichat.remote.model.VpsReadyTrace
import com.galnetra.work.sdk.aichat.remote.model.VpsReadyTraceTakeResult
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.model.VpsUploadSignature
import com.galnetra.work.sdk.aichat.remote.websocket.WsClient
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import com.galnetra.work.sdk.aichat.remote.workspace.RcWorkspaceClient
import com.galnetra.work.sdk.aichat.ws.seq.RemoteSeqFeatureFlags
import com.galnetra.work.sdk.aichat.ws.seq.SeqGate
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowRegistry
import com.alibaba.fastjson.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import unnamed.DispatcherProvider
import unnamed.Logger2
import unnamed.WsUrlBuilder

class RemoteControlManager internal constructor(
    private val linkType: RcLinkType,
    private val logTag: String,
    private val wsClient: WsClient,
    private val vpsSessionService: VpsSessionService,
    private val seqWindowRegistry: SeqWindowRegistry
) {
    companion object {
        const val PREPARE_SESSION = "prepare_session"
    }

    private class ParsedPayload(
        val json: JSONObject?,
        val rawJson: String?
    ) {
        companion object {
            val EMPTY = ParsedPayload(null, null)
        }
    }

    sealed class Outcome {
        class DeviceSession(val deviceId: Long, val sessionId: String) : Outcome()
        class Skipped(val skipReason: String, val error: RemoteCommandException) : Outcome()
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val readyTrace = AtomicReference<VpsReadyTrace?>(null)

    /**
     * The lambda reads vpsVersion on each call, so the flags see updates made after construction.
     */
    private val seqFeatureFlags = RemoteSeqFeatureFlags { vpsVersion }
    private val seqGate = SeqGate(seqFeatureFlags, seqWindowRegistry)

    private var vpsVersion: String = ""

    private var lastTimestamp: Long = 0L

    private val connectGuard = AtomicBoolean(false)
    private val workspaceState = Any()
    /**
     * The client is built on first getWorkspaceClient call. Kotlin's default lazy is synchronized,
     * so only one instance is created.
     */
    private val rcWorkspaceClient = lazy {
        RcWorkspaceClient()
    }

    @Volatile
    private var sandboxStatus: VpsSandboxStatus? = null
    @Volatile
    private var spaceSnapshot: RemoteSpaceSnapshot?=null

    private var workSpace: AccioWorkSpaceVO?=null


    private var retryAction: (() -> Unit)? = null


    fun applyPrepareSession(session: VpsPrepareSession) {
        // Retry until the trace is updated without a concurrent change in between.
        while (true) {
            // With no active trace the session is dropped. This never creates a trace.
            val current = readyTrace.get() ?: return
            // The first recorded initialSandboxStatus is kept. Later prepare sessions only
            // overwrite sandboxStatus, so the trace holds both the starting and the latest status.
            val updated = current.copy(
                vpsDeviceId = session.vpsDeviceId.toString(),
                sessionId = session.sessionId,
                initialSandboxStatus = current.initialSandboxStatus ?: session.sandboxStatus,
                sandboxStatus = session.sandboxStatus
            )
            if (readyTrace.compareAndSet(current, updated)) return
        }
    }

    fun takeMatchingTrace(
        matchingConnectionCycleId: String? = null,
        matchingPrepareRequestId: String? = null
    ): VpsReadyTraceTakeResult {
        // A null filter matches any trace. The compareAndSet lets only one concurrent caller take
        // a given trace. A caller that loses the race re-reads and filters again.
        while (true) {
            val current = readyTrace.get() ?: return VpsReadyTraceTakeResult(reason = "no_active_trace")
            when {
                // On a mismatch the trace stays in place, so a later caller with the right ids can
                // still take it.
                matchingConnectionCycleId != null && matchingConnectionCycleId != current.connectionCycleId -> {
                    return VpsReadyTraceTakeResult(
                        reason = "cycle_id_mismatch",
                        connectionCycleId = current.connectionCycleId,
                        prepareRequestId = current.prepareRequestId
                    )
                }
                matchingPrepareRequestId != null && matchingPrepareRequestId != current.prepareRequestId -> {
                    return VpsReadyTraceTakeResult(
                        reason = "prepare_request_id_mismatch",
                        connectionCycleId = current.connectionCycleId,
                        prepareRequestId = current.prepareRequestId
                    )
                }
            }
            if (readyTrace.compareAndSet(current, null)) {
                return VpsReadyTraceTakeResult(trace = current)
            }
        }
    }

    fun getMatchingTrace(
        matchingConnectionCycleId: String? = null,
        matchingPrepareRequestId: String? = null
    ): VpsReadyTrace? {
        // This is not a read-only peek. It goes through takeMatchingTrace, so a match also clears
        // the stored trace.
        return takeMatchingTrace(matchingConnectionCycleId, matchingPrepareRequestId).trace
    }

    @JvmOverloads
    fun connectVps(trigger: String, resumeAfterInFlight: Boolean = false) {
        // A non-VPS manager fails here with IllegalArgumentException before any state is touched.
        require(linkType == RcLinkType.VPS) { "connectVps only on VPS manager" }
        if (isEntryBlocked("connect_vps")) return
        if (skipIfOffline("connect_vps") { startRecoveryDefault(trigger) }) return
        if (!isVpsSessionSupported()) {
            reportConnectionGate("connect_entry", trigger)
            Logger2.logVerbose(logTag, "[RC_FLOW][Manager] connect_vps_skip_login_not_ready ws=${wsClient.connectionState.value}")
            return
        }
        // The guard is reset and preparation runs before the connection-state check. A call made
        // while already connected or connecting still resets the guard and prepares.
        connectGuard.set(false)
        ensureVpsConnectPrepared()
        val currentState = wsClient.connectionState.value
        if (currentState is WsConnectionState.Connected ||
            currentState is WsConnectionState.Connecting ||
            currentState is WsConnectionState.Reconnecting
        ) return
        // An in-flight recovery job wins over a new connect. With resumeAfterInFlight the caller's
        // trigger is attached to that job's cancellation instead of starting another.
        scope.launch {
            val active = getActiveRecoveryJob()
            if (active != null) {
                notifyStateChange(trigger, "connection_operation_inflight")
                if (resumeAfterInFlight) trackJobCancel(active, trigger)
                return@launch
            }
            // Created lazily so the job is registered before it starts running.
            val job = scope.launch(DispatcherProvider.dispatcher(), CoroutineStart.LAZY) {
                connectVpsJob(trigger)
            }
            // The job must be registered before start(), so anything that looks up the active job
            // sees it from its first step.
            setSyncJob(job)
            job.start()
        }
    }

    fun reportStaleEvent(message: WsMessage.StatusMessage) {
        isCommandAllowed("stale_event", message.payload.status.value, message.payload.sessionId)
    }

    fun connectVpsWebSocket(session: VpsPrepareSession, trigger: String) {
        // The session is applied before the URL is built. Recovery is disabled here because this
        // path is already connecting.
        applyVpsSession(session, allowRecoveryOnOffline = false)
        // One token is fetched and used both inside the URL and for connect, so the two always
        // agree.
        val wsToken = getAccessToken()
        Logger2.logInfo(
            logTag,
            "[RC_FLOW][Manager] connect_vps_ws_connect vpsDeviceId=${session.vpsDeviceId} sessionId=${session.sessionId} sandboxStatus=${session.sandboxStatus} trigger=$trigger"
        )
        RemoteEventReporter.reportWsConnect(
            linkType = linkType,
            vpsDeviceId = session.vpsDeviceId.toString(),
            trigger = trigger,
            connectionCycleId = wsClient.getConnectionCycleId(),
            prepareRequestId = wsClient.getPrepareRequestId(),
            sessionId = session.sessionId,
            0
        )
        val wsUrl = WsUrlBuilder.buildWsUrl(
            baseWsUrl = session.wsUrl,
            connectionToken = session.connectionToken,
            token = wsToken
        )
        wsClient.connect(wsUrl, wsToken)
    }

    suspend fun getWorkspaceList(
    ): Result<RemoteCommandResponse>{
         return sendCommand("workspace.list")
    }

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

    fun requestStatusQuery(
        reason: String
    ) {
        // This only acts for VPS links. Other link types return without doing anything.
        if (linkType == RcLinkType.VPS) {
            val trace = readyTrace.get()
            // Without a trace there is nothing to query, so the ready-recovery path runs instead.
            if (trace == null) {
                onVpsReadyRecovered("status_query")
                return
            }
            // The gate is reported only when the sandbox is not active or no active source is
            // recorded. A fully active trace needs no query here.
            if (trace.sandboxStatus != VpsSandboxStatus.ACTIVE.value || trace.activeSource == null) {
                isCommandAllowed(
                    reason,
                    sessionId = trace.sessionId
                )
                return
            }
        }

    }

    fun getWorkspaceClient(): RcWorkspaceClient = rcWorkspaceClient.value

    /**
     * Reads take the workspaceState lock so they see writes made under the same lock.
     */
    fun getWorkSpace(): AccioWorkSpaceVO? = synchronized(workspaceState) { workSpace  }
    fun getConnectionCycleId(): String = vpsVersion

}
