package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.store.InteractionRequestParser
import com.galnetra.work.sdk.aichat.store.RequestStore

import com.galnetra.work.sdk.aichat.model.Attachment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import unnamed.AutoSetupResult
import unnamed.RequestState
import unnamed.TransportCommandResponse

/**
 * Seam between the chat layer and the underlying AI-chat connection.
 */
interface MessageTransport {
    /** Lifecycle state of the transport. */
    val connectionState: StateFlow<TransportConnectionState>

    /** Stream of parsed [TransportMessage]s received from the transport. */
    val messages: Flow<TransportMessage>

    /**
     * Pushes the current message-list request-states into the transport.
     * Default implementation is a no-op.
     */
    fun applyHistoryRequestStates(states: List<RequestState>) {}

    /**
     * Whether this transport supports request-state-driven message-list logic.
     * Returns `false` by default.
     */
    fun supportsMessageListRequestState(): Boolean = false

    /**
     * Opens the history-list admission for [conversationId].
     * Default implementation is a no-op.
     */
    fun beginHistoryList(conversationId: String) {}

    /**
     * Closes the history-list admission for [conversationId].
     * Default implementation is a no-op.
     */
    fun endHistoryList(conversationId: String) {}

    /**
     * Clears the history-list admit for [conversationId].
     * Default implementation is a no-op.
     */
    fun clearHistoryListAdmit(conversationId: String) {}

    /** Transport-layer foreground probe. Default implementation is a no-op. */
    fun probePendingOnForeground(conversationId: String = "") {}

    /** Fires pending pulls for [requestIds] immediately. Default implementation is a no-op. */
    fun firePendingPullNow(requestIds: Collection<String>) {}

    /**
     * Asks the transport to observe [conversationId].
     * Returns `false` by default (observe not supported).
     */
    fun sendObserveConversation(conversationId: String): Boolean = false

    /**
     * Asks the transport to stop observing [conversationId].
     * Returns `false` by default (nothing to cancel).
     */
    fun sendUnobserveConversation(conversationId: String): Boolean = false

    /** Runs the transport's auto-setup. */
    suspend fun autoSetup(): Result<AutoSetupResult>

    /** Requests a page of the message list for [conversationId]. */
    suspend fun getMessageList(
        conversationId: String,
        page: Int = 0,
        pageSize: Int = 20,
    ): Result<TransportCommandResponse>

    /** Sends a chat message over the transport. */
    fun sendChat(
        message: String,
        conversationId: String? = null,
        agentId: String?,
        attachments: List<Attachment> = emptyList(),
        skills: List<String> = emptyList(),
        model: String? = null,
        referencedPluginIds: List<String> = emptyList(),
        clientId: String? = null,
        path: String? = null,
        refCards: List<Map<String, Any>>? = null,
        agentType: String? = null,
        selectModelName: String? = null,
        selectModelNameKey: String? = null,
    ): Boolean

    /**
     * Sends a command [event] with [params] and awaits the matching response.
     * [timeout] is in milliseconds.
     */
    suspend fun sendCommand(
        event: String,
        params: Map<String, Any> = emptyMap(),
        timeout: Long = 15_000L,
    ): Result<TransportCommandResponse>

    /** Opens the link; a transport that connects on demand has nothing to do. */
    suspend fun connect() {}

    /** The ask-user requests still waiting in [conversationId] ("ask_user.list_pending"). */
    suspend fun fetchPendingAskUser(conversationId: String): List<RequestStore.AskUserRequest> {
        val result = sendCommand("ask_user.list_pending", mapOf("conversationId" to conversationId))
            .getOrNull()?.data?.result
        return InteractionRequestParser.parseRequests(conversationId, result).orEmpty()
    }

    /** The raw result of "running.sessions": the conversations with a running request. */
    suspend fun queryRunningSessions(): Any? = sendCommand("running.sessions").getOrNull()?.data?.result
}
