package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.command.RcPairingService
import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.model.SpacePayloadParser
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.telemetry.WorkTelemetry
import com.galnetra.work.sdk.aichat.remote.websocket.WsClient
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

class RemoteControlManager {

    companion object {
        const val SHORT_TIMEOUT_MS = 5_000L
        const val LONG_TIMEOUT_MS = 180_000L
        const val ACK_TIMEOUT_MS = 8_000L
        const val NO_ACTIVE_TRACE = "no_active_trace"

        private val lock = Any()
    }

    class StaleVpsSessionStatusException : IllegalStateException(
        "VPS session changed while status query was in flight"
    )

    /** Outcome of resolving the VPS session: either skipped with a reason, or a device/session pair. */
    sealed class VpsSessionResolution {
        class Skip(val skipReason: String, val error: RemoteCommandException) : VpsSessionResolution()

        class Ready(val deviceId: Long, val sessionId: String) : VpsSessionResolution()
    }

    // ============================================================
    //  连接类型和身份
    // ============================================================

    lateinit var linkType: RcLinkType
        private set
    private lateinit var wsClient: WsClient
    private lateinit var pairingService: RcPairingService
    private var targetDeviceId: String? = null
    private lateinit var vpsSessionService: VpsSessionService
    @Volatile private var sandboxStatus: VpsSandboxStatus? = null

    // ============================================================
    //  连接状态
    // ============================================================

    private lateinit var seqWindowRegistry: SeqWindowRegistry
    @Volatile private var spaceSnapshot: RemoteSpaceSnapshot? = null
    private var snapshotListener: ((RemoteSpaceSnapshot) -> Unit)? = null
    @Volatile private var reconcileJob: Job? = null
    private lateinit var reconciling: AtomicBoolean
    private lateinit var scope: CoroutineScope
    private var sessionJob: Job? = null

    suspend fun switchSpace(target: AppSpaceId, force: Boolean): Result<RemoteSpaceSnapshot> = runCatching {
        // Only VPS links can switch spaces; a PC link always fails here.
        if (linkType != RcLinkType.VPS) error("PC space cannot be switched by the App")
        val activeTarget = targetDeviceId
        // Captured before sending so that a reply arriving after a reconnect or a device change is
        // rejected instead of applied.
        val activeEpoch = connectionEpoch
        val params = mutableMapOf<String, Any?>("force" to force, "reason" to "app-mobile")
        // A null teamId selects the personal space; otherwise the team is named and no kind is
        // sent.
        if (target.teamId == null) params["kind"] = "personal" else params["teamId"] = target.teamId
        val response = sendCommand("space.switch", params).getOrThrow()
        if (activeTarget != targetDeviceId || activeEpoch != connectionEpoch) {
            // Thrown inside runCatching, so the caller gets a failed Result rather than a
            // propagated cancellation.
            throw CancellationException("Space switch connection or App context changed")
        }
        // The error reads "code: message"; with no code it starts with ": ".
        if (!response.success) error("${response.code ?: ""}: ${response.message ?: "Space switch failed"}")
        val rejected = response.data?.result as? Map<*, *>
        val success = rejected?.get("success")
        // The remote may report failure as a Boolean false or as the text "false" in any case, so
        // both forms are checked.
        if (rejected != null && ((success == false) || success?.toString()?.equals("false", true) == true)) {
            val code = rejected["code"] ?: "EXECUTION_ERROR"
            val message = rejected["message"] ?: "Space switch failed"
            error("$code: $message")
        }
        val switched = SpacePayloadParser.snapshot(response.data?.result)
            ?: error("Space switch returned no valid space")
        // The switch must land on exactly the requested space, not just any valid one.
        if (switched.identity != target) error("Remote space differs from selected space")
        if (snapshotFromResult(response.data?.result) == null) {
            error("VPS space switch returned no valid space")
        }
        switched
    }

    fun refresh() = requestSnapshot()

    suspend fun getConversationDetail(conversationId: String): Result<RemoteCommandResponse> {
        val params = mapOf<String, Any?>("conversationId" to conversationId)
        return sendCommand("conversation.detail", params)
    }

    private fun reconcileVpsStatus(
        reason: String,
        ignoredSandboxStatus: String,
        sessionId: String,
        requiredConnectionEpoch: Long?,
        onSettled: ((Boolean) -> Unit)? = null,
    ): Boolean {
        // Only one reconcile runs at a time; a second call while one is in flight returns false
        // and never invokes its onSettled.
        if (!reconciling.compareAndSet(false, true)) return false
        // Started lazily so that reconcileJob is assigned before the body runs; otherwise a fast
        // finish could reach the identity check before the assignment and leave the flag stuck.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            val self = coroutineContext[Job]
            var settled = false
            try {
                WorkTelemetry.trackEvent("vps_status_reconcile", mapOf("rcLinkType" to linkType.name, "stage" to "start", "ignoredReason" to reason, "ignoredSandboxStatus" to ignoredSandboxStatus, "connectionCycleId" to wsClient.connectionCycleId, "prepareRequestId" to wsClient.prepareRequestId, "vpsSessionId" to sessionId))
                val result = fetchVpsStatus(true, requiredConnectionEpoch)
                val discarded = result.exceptionOrNull() is StaleVpsSessionStatusException
                // A result discarded because the session changed counts as unsettled, even though
                // the reconcile did not fail.
                settled = result.isSuccess && !discarded
                WorkTelemetry.trackEvent("vps_status_reconcile", mapOf("rcLinkType" to linkType.name, "stage" to "result", "result" to if (result.isSuccess) "success" else "failure", "sandboxStatus" to result.getOrNull()?.sandboxStatus, "errorCode" to (result.exceptionOrNull() as? RemoteCommandException)?.errorCode, "discardedByEpoch" to discarded.takeIf { it }, "connectionCycleId" to wsClient.connectionCycleId, "prepareRequestId" to wsClient.prepareRequestId))
            } finally {
                // Only the job that is still current clears the flag, so a finishing job cannot
                // reset state owned by a newer one.
                if (reconcileJob === self) {
                    reconcileJob = null
                    reconciling.set(false)
                }
                // Runs on every exit, including failure and cancellation, with false unless a
                // fresh status was fetched.
                onSettled?.invoke(settled)
            }
        }
        reconcileJob = job
        job.start()
        return true
    }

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
}
