/*
 * Pairs each incoming WebSocket message with the payload the manager parses from it, then forwards
 * the pair downstream in arrival order.
 */
package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.RemoteControlManager.ParsedPayload
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import kotlinx.coroutines.flow.FlowCollector

internal class MessageMapCollector(
    private val collector: FlowCollector<Pair<WsMessage, ParsedPayload>>,
    private val manager: RemoteControlManager
) : FlowCollector<WsMessage> {
    /**
     * Parsing finishes before the pair is emitted. The downstream collector suspends this one, and
     * a parse exception ends collection.
     */
    override suspend fun emit(value: WsMessage) {
        val parsed: ParsedPayload = manager.parseWsMessage(value)
        collector.emit(value to parsed)
    }
}
