/*
 * Maps each websocket message to the conversation id of a connector-selection update, emitting
 * null for every other message rather than skipping it.
 */
package com.galnetra.work.session

import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<String?>.emitConnectorSelectionConversationId(event: WsMessage) {
    val conversationId = (event as? WsMessage.Event)
        ?.payload
        ?.takeIf { it.method == "conversation.connectorSelection.updated" }
        ?.payload
        ?.getString("conversationId")
    emit(conversationId)
}
