/*
 * Reacts to transport connection states emitted into this singleton collector; only Connected
 * triggers work, and every other state is ignored.
 */
package com.galnetra.work.sdk.aichat.store

import com.galnetra.work.sdk.aichat.remote.TransportConnectionState
import kotlinx.coroutines.flow.FlowCollector
import unnamed.Utils

object ConnectionStateCollector : FlowCollector<TransportConnectionState> {
    override suspend fun emit(value: TransportConnectionState) {
        handleConnectionState(value)
    }

    suspend fun handleConnectionState(
        state: TransportConnectionState
    ) {
        if (state is TransportConnectionState.Connected) {
            // Re-subscribe to the open conversation once the transport is connected again
            (ConversationRepository.currentConversationIdStatic
                ?.takeIf { Utils.isValidConversationId(it) })
                ?.let { cid ->
                    ConversationRepository.resolveTransport(cid).sendObserveConversation(cid)
                }
            // Runs after the current conversation's observe request, and runs even when the
            // current id is null or invalid.
            ConversationRepository.reobserveAll()
        }
    }
}
