/*
 * Picks which stored plugin selection flow to forward to the collector, depending on the ready
 * flag and on whether a conversation id is present.
 */
package com.galnetra.work.session

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private class PluginSelectionScopeFlatMap(
    private val gateway: AccioWorkSessionGateway,
    private val linkType: RcLinkType,
    private val agentId: String,
    private val conversationId: String?
) {
    suspend operator fun invoke(collector: FlowCollector<List<String>>, value: Pair<Boolean, List<String>?>) {
        // Only the flag is read; the list is ignored.
        val (scopeReady, _) = value
        val selectionFlow = if (scopeReady) {
            gateway.observeLegacyPluginDraft(linkType, agentId)
        } else {
            val conversationId = conversationId
            // For example, scopeReady false with conversation "c1" observes that conversation's
            // legacy selection, while a null or blank id falls back to the agent-level selection.
            if (!conversationId.isNullOrBlank()) {
                gateway.observeLegacyConversationPluginSelection(linkType, agentId, conversationId)
            } else {
                gateway.observePluginSelection(linkType, agentId)
            }
        }
        collector.emitAll(selectionFlow)
    }
}
