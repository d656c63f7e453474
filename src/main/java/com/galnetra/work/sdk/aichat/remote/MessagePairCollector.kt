/*
 * Consumes message and payload pairs by handing each message to both of the manager's
 * handleWsMessage overloads in turn.
 */
package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.RemoteControlManager.ParsedPayload
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import kotlinx.coroutines.flow.FlowCollector

internal class MessagePairCollector(private val manager: RemoteControlManager) :
    FlowCollector<Pair<WsMessage, ParsedPayload>> {
    override suspend fun emit(value: Pair<WsMessage, ParsedPayload>) {
        val (msg, parsed) = value
        // The message-only handler runs first, then the one that also gets the parsed payload, for
        // every pair.
        manager.handleWsMessage(msg)
        manager.handleWsMessage(msg, parsed)
    }
}
