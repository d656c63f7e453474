package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.command.RemoteCommandService
import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandOutcome
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.websocket.WsClient
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import com.galnetra.work.sdk.aichat.remote.websocket.WsNetworkMonitor
import com.galnetra.work.sdk.aichat.ws.seq.Outcome as SeqOutcome
import com.galnetra.work.sdk.aichat.ws.seq.SeqGate
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowRegistry
import com.alibaba.fastjson.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import unnamed.DplLogger
import unnamed.RangeFetchCodec
import unnamed.RemoteControlState
import unnamed.SeqHintResult
import unnamed.isValidConversationId

class RemoteControlManager {

    companion object {
        const val FAIL = "fail"

        val LOCK: Any = Any()
    }

    private var keepAliveJob: Job? = null

    private var timestampMs: Long = 0L

    var vpsDeviceId: Long? = null

    private var vpsSessionId: String? = null

    @Volatile
    private var activeRequestId: String? = null

    @Volatile
    private var spaceSnapshot: RemoteSpaceSnapshot? = null

    var onDeviceUnpaired: (() -> Unit)? = null

    var onSessionReset: (() -> Unit)? = null

    var targetDeviceId: String? = null

    @Volatile
    private var boundLogKey: String? = null

    private val linkType: RcLinkType

    private val logTag: String

    private val wsClient: WsClient

    private val commandService: RemoteCommandService

    private val vpsSessionService: VpsSessionService

    private val seqWindowRegistry: SeqWindowRegistry

    private val controlState: RemoteControlState

    private val seqGate: SeqGate

    private val scope: CoroutineScope

    /** Pending pulls awaiting their result, keyed by pullId. */
    private val pendingCommands = ConcurrentHashMap<String, CompletableDeferred<SeqOutcome>>()

    /** Pending `seq.hint` requests awaiting RESPONSE, keyed by hintId. */
    private val pendingHints = ConcurrentHashMap<String, CompletableDeferred<SeqHintResult>>()

    /** Retry kept while offline. */
    private val pendingAction = AtomicReference<(() -> Unit)?>(null)

    /** Whether the bound key differs from [buildLogKey]. */
    val bindingStale = MutableStateFlow(false)

    /** Outcome of a setup response. */
    sealed class Outcome {
        /** Device and session to continue with. */
        class DeviceSession(val deviceId: Long, val sessionId: String) : Outcome()
        /** Skipped, with its reason and error. */
        class Skipped(val skipReason: String, val error: RemoteCommandException) : Outcome()
    }

    /** JSON view of a RESPONSE frame: parsed payload + raw string. */
    class ParsedPayload(val json: JSONObject?, val rawJson: String?) {
        companion object {
            val EMPTY = ParsedPayload(null, null)
        }
    }

    /**
     * Without a target device this returns a Failure and sends nothing. Only a DEVICE_UNPAIRED
     * error triggers cleanup; the outcome is always returned to the caller unchanged.
     */
    suspend fun sendCommandDetailed(event: String, params: Map<String, Any>, timeout: Long): RemoteCommandOutcome {
        val deviceId = targetDeviceId
            ?: return RemoteCommandOutcome.Failure(IllegalStateException("targetDeviceId not set"), "", 1, 0)
        val outcome = commandService.sendCommandDetailed(deviceId, event, params, timeout)
        val error = (outcome as? RemoteCommandOutcome.Failure)?.error
        if (error is RemoteCommandException && error.errorCode == RemoteErrorCode.DEVICE_UNPAIRED.code) {
            DplLogger.e(
                logTag,
                "[RC_FLOW][Manager] command_device_unpaired event=$event targetDeviceId=$deviceId requestId=${outcome.requestId} message=${error.message ?: ""}",
            )
            // The session is closed before onDeviceUnpaired runs, so the callback always sees a
            // closed session.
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
        DplLogger.d(logTag, "[RC_FLOW][Manager] ${entry}_skip_no_network")
        handleNetworkUnavailable()
        // Keep the retry only while the socket is disconnected.
        if (retry != null && wsClient.connectionState.value is WsConnectionState.Disconnected) {
            pendingAction.set(retry)
        }
        return true
    }

    private fun completeCommand(pullId: String, result: SeqOutcome) {
        // An empty pullId is ignored. Removing before completing means a second completion for the
        // same pullId finds nothing and does nothing.
        if (pullId.isEmpty()) return
        pendingCommands.remove(pullId)?.complete(result)
    }

    suspend fun getAuthStatus(): Result<RemoteCommandResponse> = sendCommand("auth.status")

    private fun onHintResponse(hintId: String, raw: Any?) {
        completeHint(hintId, RangeFetchCodec.decode(raw))
    }

    suspend fun getAutomationList(): Result<RemoteCommandResponse> = sendCommand("automation.list")

    fun refreshBindingStale(): Boolean {
        val stale = boundLogKey != buildLogKey()
        bindingStale.value = stale
        return stale
    }

    /** Asks for a seq hint, first over the socket, then as a command. */
    private suspend fun querySeqHint(requestId: String, firstSeenSeq: Int): SeqHintResult? {
        // Only VPS links ask for hints. A socket attempt and a command attempt can each wait up to
        // 5000 ms, so the worst case is about 10 s before null.
        if (!isVps()) return null
        if (isConnected()) {
            val viaSocket = awaitSeqHintResult(5000L) { hintId ->
                sendText(WsMessage.seqHint(hintId, requestId, firstSeenSeq, targetDeviceId))
            }
            if (viaSocket != null) return viaSocket
        }
        // The socket path failing while the network is down returns null without trying the
        // command path.
        if (!WsNetworkMonitor.isNetworkUsable()) return null
        return awaitSeqHintResult(5000L) { hintId ->
            val params = mapOf(
                "hintId" to hintId,
                "requestId" to requestId,
                "firstSeenSeq" to firstSeenSeq,
            )
            val response = sendCommand("message.seq_hint", params, 5000L).getOrNull()
            // A true result means the command call succeeded, even when the hint itself is
            // completed later from the socket.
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

    private fun sendSubscription(conversationId: String, subscribe: Boolean): Boolean {
        // An invalid conversation id returns false and sends nothing.
        if (!isValidConversationId(conversationId)) return false
        val current = targetDeviceId
        // A blank targetDeviceId is sent as no device at all.
        val deviceId = if (current.isNullOrBlank()) null else current
        // PC links need a device id to subscribe; other link types may send without one.
        if (linkType == RcLinkType.PC && deviceId == null) return false
        return sendText(
            if (subscribe) WsMessage.subscribeConversation(conversationId, deviceId)
            else WsMessage.unsubscribeConversation(conversationId, deviceId)
        )
    }

    /** Stops the keep-alive loop. Idempotent. */
    @Synchronized
    fun stopVpsKeepAlive() {
        // The stop is logged only when a job existed, so repeated calls stay silent.
        if (keepAliveJob != null) {
            DplLogger.d(logTag, "[RC_FLOW][Manager] vps_keep_alive_stop sessionId=${vpsSessionId ?: ""}")
        }
        keepAliveJob?.cancel()
        keepAliveJob = null
    }

    private fun completeHint(hintId: String, result: SeqHintResult?) {
        if (hintId.isEmpty()) return
        // A result that fails to decode leaves the pending entry in place, so this call does not
        // complete that waiter.
        if (result != null) {
            pendingHints.remove(hintId)?.complete(result)
        }
    }

    suspend fun getChannelList(): Result<RemoteCommandResponse> = sendCommand("channel.list")
}
