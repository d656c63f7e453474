/*
 * Adapts a RemoteControlManager to the MessageTransport interface by translating its WebSocket
 * message and connection types into transport types and wrapping its command responses. Incoming
 * messages are mapped per collector, while connection state is mapped once and held as an eagerly
 * started StateFlow in a private scope. Most methods pass straight through to the manager.
 * autoSetup chains device lookup, agent catalog refresh and conversation creation, and
 * getMessageList checks the signed-in account around its fetch.
 */
package com.galnetra.work.aichat.bridge

import com.galnetra.android.app.R
import com.galnetra.work.link.LinkReason
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.model.Attachment
import com.galnetra.work.sdk.aichat.remote.MessageTransport
import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.TransportConnectionState
import com.galnetra.work.sdk.aichat.remote.TransportMessage
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import com.galnetra.work.session.AccioWorkServices
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import unnamed.AutoSetupResult
import unnamed.RequestState
import unnamed.TransportCommandData
import unnamed.TransportCommandResponse

internal class RemoteControlTransport(
    private val remoteControlManager: RemoteControlManager
) : MessageTransport {

    /**
     * Ack, ApprovalRequest and Response frames carry the raw "payload" object, or the whole raw
     * object when it has none. Unknown messages pass their raw text on as chat, and any other
     * subtype becomes an empty chat. The map is cold, so each collector collects messageFlow on
     * its own.
     */
    override val messages = remoteControlManager.messageFlow().map { wsMessage ->
        when (wsMessage) {
            is WsMessage.Chat -> TransportMessage.Chat(wsMessage.payload.message.orEmpty())
            is WsMessage.Event -> TransportMessage.Frame("event", wsMessage.payload.method.orEmpty(), wsMessage.payload.payload ?: JSONObject())
            is WsMessage.Ack -> TransportMessage.Frame("ack", "", wsMessage.raw.getJSONObject("payload") ?: wsMessage.raw)
            is WsMessage.ApprovalRequest -> TransportMessage.Frame("approval.request", "", wsMessage.raw.getJSONObject("payload") ?: wsMessage.raw)
            is WsMessage.Response -> TransportMessage.Frame("res", wsMessage.method, wsMessage.raw.getJSONObject("payload") ?: wsMessage.raw)
            is WsMessage.Unknown -> TransportMessage.Chat(wsMessage.raw)
            else -> TransportMessage.Chat("")
        }
    }
    /**
     * Used only to host the eager sharing of connectionState below.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Reconnecting is reported as Connecting, and Failed keeps its reason and error code. Eager
     * sharing starts collecting at construction, and the value stays Disconnected until the
     * manager emits its first state.
     */
    override val connectionState = remoteControlManager.getConnectionState().map { 
        when (it) {
            is WsConnectionState.Connected -> TransportConnectionState.Connected
            is WsConnectionState.Connecting -> TransportConnectionState.Connecting
            is WsConnectionState.Disconnected -> TransportConnectionState.Disconnected
            is WsConnectionState.Reconnecting -> TransportConnectionState.Connecting
            is WsConnectionState.Failed -> TransportConnectionState.Failed(it.reason, it.errorCode)
        }
    }.stateIn(scope, SharingStarted.Eagerly, TransportConnectionState.Disconnected)

    override fun applyHistoryRequestStates(states: List<RequestState>) {
        remoteControlManager.applyDeviceStates(states)
    }
    /**
     * Each getOrThrow or error() failure is caught by runCatching and returned as Result.failure
     * with the localized message, so callers get a Result rather than an exception. The device is
     * selected before the PC agent catalog is refreshed, and the agent id is set before the
     * conversation is created.
     */
    override suspend fun autoSetup(): Result<AutoSetupResult> {
        return runCatching {
            val deviceGateway = AccioWorkServices.pcDeviceGateway
            val devices = deviceGateway.fetchDeviceList("AUTO_SETUP").getOrThrow()
            // Picks the first online device in list order. If no device is online, the setup
            // fails.
            val firstDevice = devices.firstOrNull { it.online }
                ?: error(AccioWorkRuntime.getLocalizedString(R.string.work_auto_setup_no_online_desktop))
            deviceGateway.selectManualTarget(firstDevice.deviceId)

            val sessionGateway = AccioWorkServices.sessionGateway
            val agents = sessionGateway.refreshAgentCatalog(RcLinkType.PC).getOrThrow()
            val firstAgent = agents.firstOrNull() ?: error(AccioWorkRuntime.getLocalizedString(R.string.work_auto_setup_no_agent))
            
            // A blank agent id counts as missing.
            val agentId = firstAgent.id.takeUnless { it.isBlank() } ?: error(AccioWorkRuntime.getLocalizedString(R.string.work_auto_setup_empty_agent_id))
            val agentName = firstAgent.name
            
            remoteControlManager.setPendingAgentId(agentId)
            // The suffix is the last four digits of the millisecond clock, with no padding:
            // 123456789 gives "RC测试-6789", and 123450042 gives "RC测试-42".
            val sessionName = "RC测试-${System.currentTimeMillis() % 10000}"
            val response = remoteControlManager.createConversation(agentId, sessionName, null, null, null, null).getOrThrow()
            // The result is serialized and parsed again, so whatever object the manager returns
            // can be read as a JSONObject. A missing result or a missing "id" ends in failure.
            val conversationId =
                JSON.parseObject(JSON.toJSONString(response.data?.result))
                    ?.getString("id")
                    ?: error(AccioWorkRuntime.getLocalizedString(R.string.work_auto_setup_empty_conversation_id))
            
            // The numeric device id becomes a string, and a null device name becomes empty.
            AutoSetupResult(
                deviceId = firstDevice.deviceId.toString(),
                deviceName = firstDevice.deviceName.orEmpty(),
                agentId = agentId,
                agentName = agentName,
                conversationId = conversationId
            )
        }
    }
    /**
     * The history-list lifecycle calls are forwarded unchanged.
     */
    override fun beginHistoryList(conversationId: String) = remoteControlManager.beginHistoryList(conversationId)
    override fun clearHistoryListAdmit(conversationId: String) = remoteControlManager.clearHistoryListAdmit(conversationId)
    override fun endHistoryList(conversationId: String) = remoteControlManager.endHistoryList(conversationId)
    override fun firePendingPullNow(requestIds: Collection<String>) = remoteControlManager.firePendingPullNow(requestIds)

    override suspend fun getMessageList(
        conversationId: String,
        page: Int,
        pageSize: Int
    ): Result<TransportCommandResponse> {
        // The account is captured before any suspension so it can be compared later. A lookup
        // failure is returned as is.
        val accountSnapshot = AccioWorkServices.accountSession.awaitCurrentAccount()
            .getOrElse { return Result.failure(it) }
        // The link type follows isVps. A readiness failure is returned before any request is sent.
        AccioWorkServices.sessionGateway.ensureCommandReady(if (remoteControlManager.isVps()) RcLinkType.VPS else RcLinkType.PC, LinkReason.HISTORY)
            .exceptionOrNull()?.let { return Result.failure(it) }
        // Drop the history when the signed-in account changed while suspended.
        if (!AccioWorkServices.accountSession.isTokenActive(accountSnapshot)) {
            return Result.failure(IllegalStateException("Account changed during history loading"))
        }
        val result = remoteControlManager.getMessageList(conversationId, page, pageSize)
        // Checked again after the fetch, so a page that arrives for an account that is no longer
        // active is discarded.
        if (!AccioWorkServices.accountSession.isTokenActive(accountSnapshot)) {
            return Result.failure(IllegalStateException("Account changed during history loading"))
        }
        // A transport failure stays a failure. An unsuccessful response still maps to a success,
        // with null data.
        return result.map { response ->
            response.toCommandResult()
        }
    }

    override fun probePendingOnForeground(conversationId: String) = remoteControlManager.probePendingOnForeground(conversationId)
    /**
     * Parameters that only the manager knows are filled with an empty map or null, and the
     * manager's Boolean result is returned unchanged.
     */
    override fun sendChat(
        message: String,
        conversationId: String?,
        agentId: String?,
        attachments: List<Attachment>,
        skills: List<String>,
        model: String?,
        referencedPluginIds: List<String>,
        clientId: String?,
        path: String?,
        refCards: List<Map<String, Any>>?,
        agentType: String?,
        selectModelName: String?,
        selectModelNameKey: String?
    ): Boolean = remoteControlManager.sendChatMessage(
        message, conversationId, agentId, attachments, skills, model, referencedPluginIds, clientId, path, refCards,
        extraAskStartParams = emptyMap(), agentName = null, agentType = agentType, conversationOptionId = null,
        selectModelName = selectModelName,
        selectModelNameKey = selectModelNameKey, connectorSelection = null, pluginBindingVersion = null
    )

    /**
     * The timeout is passed to the manager unchanged. As with getMessageList, only transport
     * errors become failures.
     */
    override suspend fun sendCommand(
        event: String,
        params: Map<String, Any>,
        timeout: Long
    ): Result<TransportCommandResponse> {
        return remoteControlManager.sendCommand(event, params, timeout).map { response ->
            response.toCommandResult()
        }
    }

    override fun sendObserveConversation(conversationId: String): Boolean =
        remoteControlManager.subscribeToConversation(conversationId)

    override fun sendUnobserveConversation(conversationId: String): Boolean =
        remoteControlManager.unsubscribeFromConversation(conversationId)

    override fun supportsMessageListRequestState(): Boolean =
        remoteControlManager.isMessageListSupported()

    /**
     * A response whose success flag is false yields null data. A successful response always gets a
     * TransportCommandData, even when its result is null, so callers can tell the two cases apart.
     */
    private fun RemoteCommandResponse.toCommandResult(): TransportCommandResponse {
        if (!success) {
            return TransportCommandResponse(data = null)
        }
        return TransportCommandResponse(data = TransportCommandData(result = data?.result))
    }
}
