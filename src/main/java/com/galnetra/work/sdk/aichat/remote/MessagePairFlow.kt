/*
 * Turns a flow of raw WebSocket messages into a flow of message and parsed-payload pairs, parsing
 * each message as it is collected.
 */
package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.RemoteControlManager.ParsedPayload
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MessagePairFlow(
    private val flow: Flow<WsMessage>,
    private val manager: RemoteControlManager
) : Flow<Pair<WsMessage, ParsedPayload>> {
    override suspend fun collect(collector: FlowCollector<Pair<WsMessage, ParsedPayload>>) {
        // Nothing is parsed until a collector subscribes. Each collect runs the upstream flow
        // again with a new MessageMapCollector wrapping the given collector.
        flow.collect(MessageMapCollector(collector, manager))
    }
}
