package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.command.RcPairingService
import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.RcConnectionToken
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcTrustPair
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsRecoveryState
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.model.VpsSessionStatus
import com.galnetra.work.sdk.aichat.remote.websocket.WsClient
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import com.galnetra.work.sdk.aichat.ws.seq.SeqGate
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowRegistry
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowTracker
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Remote Control Manager
 *
 * Each instance manages a WS connection ([WsClient]) for one [RcLinkType] target
 * and exposes the public command API.
 */
class RemoteControlManager {
    class StaleVpsSessionStatusException : IllegalStateException("VPS session changed while status query was in flight")

    sealed class Outcome {
        class DeviceSession(val deviceId: Long, val sessionId: String) : Outcome()
        class Skipped(val skipReason: String, val error: RemoteCommandException) : Outcome()
    }
    private lateinit var linkType: RcLinkType

    private lateinit var wsClient: WsClient
    private lateinit var pairingService: RcPairingService
    private lateinit var vpsSessionService: VpsSessionService
    private lateinit var seqWindowRegistry: SeqWindowRegistry
    private lateinit var seqWindowTracker: SeqWindowTracker
    private lateinit var seqGate: SeqGate
    private lateinit var scope: CoroutineScope
    private lateinit var recoveryState: StateFlow<VpsRecoveryState>
    private val lifecycleEpoch = AtomicLong()
    private val currentEpoch = AtomicLong()
    private var vpsVersion: String = ""

    @Volatile private var activeRequestId: String? = null
    @Volatile private var spaceSnapshot: RemoteSpaceSnapshot? = null
    private var snapshotListener: ((RemoteSpaceSnapshot) -> Unit)? = null
    @Volatile private var activeRequestId2: String? = null
    @Volatile private var cycleJob: Job? = null
    private var targetDeviceId: String? = null
    private var sessionId: String? = null
    private var lastCycleId: String? = null
    private var connectionEpoch: Long = 0

    suspend fun queryTrustPairList(): Result<List<RcTrustPair>> =
        pairingService.queryTrustPairList()

    /**
     * Sends `message.release` for [requestId] up to [finalSeq].
     * Fire-and-forget; failures are ignored.
     */
    private fun sendReleaseMessage(requestId: String, finalSeq: Int) {
        // This runs in scope without suspending the caller. Any Throwable from the send is
        // swallowed, so a failed release never reaches the caller.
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

    private fun cancelCycle(cycleId: String?) {
        // The return exits cancelCycle, not only the let. A non-null id cancels only when it is
        // still the active request, so an old cycle cannot cancel a newer one. A null id always
        // cancels.
        cycleId?.let {
            if (it != activeRequestId) return
        }
        cycleJob?.cancel()
        cycleJob = null
        activeRequestId = null
    }

    fun connectPc(
        targetDeviceId: Long,
        targetDeviceUtdid: String?,
        trigger: String,
        initialConnectionToken: RcConnectionToken?,
        pcVersion: String?,
    ) {
        // This throws IllegalArgumentException on a manager built for any other link type.
        require(linkType == RcLinkType.PC) { "connectPc only on PC manager" }
        // skipIfOffline gets a lambda that repeats this same call with the same arguments. Either
        // check returning true ends the call here.
        if (shouldSkipEntry("connect_pc") ||
            skipIfOffline("connect_pc") { connectPc(targetDeviceId, targetDeviceUtdid, trigger, initialConnectionToken, pcVersion) }
        ) return
        // The epoch is captured on the calling thread. If the lifecycle moves on before the
        // coroutine starts, the connect attempt is dropped instead of running against a newer
        // lifecycle.
        val epoch = lifecycleEpoch.get()
        scope.launch {
            // The lifecycle changed before this coroutine ran.
            if (lifecycleEpoch.get() != epoch) return@launch
            connectPcInternal(targetDeviceId, targetDeviceUtdid, trigger, initialConnectionToken, pcVersion, epoch)
        }
    }

    fun getConnectionState(): StateFlow<WsConnectionState> {
        return wsClient.getConnectionState()
    }

    fun getVpsSessionId(): String? = activeRequestId2
    private suspend fun queryVpsSessionStatus(
        triggerRecoveryOnOffline: Boolean,
        requiredConnectionEpoch: Long? = null,
    ): Result<VpsSessionStatus> {
        // The epoch is read before the suspending call so the check after it can tell whether a
        // reconnect happened while the query was in flight.
        val requestConnectionEpoch = synchronized(this) { connectionEpoch }
        var result = vpsSessionService.getSessionStatus()
        // Only a result whose connection epoch is unchanged since the request, and that matches
        // requiredConnectionEpoch when one is given, may update sandbox state. Anything else
        // becomes a StaleVpsSessionStatusException, so a reply from an older connection cannot
        // drive recovery.
        synchronized(this) {
            // Results from a superseded session or connection are reported as stale.
            if (requestConnectionEpoch == connectionEpoch &&
                (requiredConnectionEpoch == null || currentEpoch.get() == requiredConnectionEpoch)
            ) {
                if (result.isSuccess) {
                    val status = result.getOrThrow()
                    // An unrecognised sandboxStatus is not handled, but the query still returns
                    // success.
                    VpsSandboxStatus.fromValue(status.sandboxStatus)?.let { parsed ->
                        handleVpsSandboxStatus(
                            status = parsed,
                            source = "status_query",
                            triggerRecoveryOnOffline = triggerRecoveryOnOffline,
                            sessionId = status.sessionId,
                        )
                    }
                }
            } else {
                result = Result.failure(StaleVpsSessionStatusException())
            }
        }
        return result
    }
    /**
     * Sends `conversation.subscribe` to start receiving agent messages for a conversation.
     */
    fun subscribeToConversation(conversationId: String): Boolean =
        subscribeConversation(conversationId = conversationId, subscribe = true)

    /**
     * Fetches the connection token for [targetDeviceId].
     */
    suspend fun getConnectionToken(targetDeviceId: Long): Result<RcConnectionToken> =
        pairingService.getConnectionToken(targetDeviceId)

    fun getRecoveryState(): StateFlow<VpsRecoveryState> = recoveryState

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
        val msg = WsMessage.buildPermissionRequest(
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

    suspend fun supportsConversationOptionFirstTurn(): Boolean {
        // The target is read before the suspending refresh and compared again afterwards. If the
        // target changed meanwhile, the answer is false rather than a capability of another
        // device.
        val expectedTargetUtdid = targetDeviceId ?: return false
        if (expectedTargetUtdid.isBlank()) return false
        val status = refreshWorkspaceState().getOrNull()
        if (status?.success != true || targetDeviceId != expectedTargetUtdid) return false
        // The path is data.result.capabilities.conversationOptionFirstTurn.available. A missing or
        // mistyped level gives false, and only a Boolean true counts.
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
        val params = mutableMapOf<String, Any?>()
        params["type"] = type
        // Null or blank optional filters are left out of the params rather than sent as empty
        // values.
        if (!excludeFrom.isNullOrBlank()) params["excludeFrom"] = excludeFrom
        if (!groupBy.isNullOrBlank()) params["groupBy"] = groupBy
        return sendCommand("conversation.countByAgent", params.toMap())
    }

    fun getConnectionKey(): String? {
        return sessionId
    }

    companion object {
        const val NO_ACTIVE_TRACE = "no_active_trace"
    }
}
