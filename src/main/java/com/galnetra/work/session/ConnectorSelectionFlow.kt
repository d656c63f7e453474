/*
 * Wraps a websocket message flow so that each message emits exactly one value: an updated
 * conversation id or null.
 */
package com.galnetra.work.session

import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectorSelectionFlow(
    private val source: Flow<WsMessage>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect { event ->
            collector.emitConnectorSelectionConversationId(event)
        }
    }
}
