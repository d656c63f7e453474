/*
 * Restores the active conversation's history when an agent catalog arrives, provided the sync that
 * created this collector is still current.
 */
package com.galnetra.work.aichat

import com.galnetra.work.runtime.vo.AgentVO
import kotlinx.coroutines.flow.FlowCollector
import unnamed.MessageStore

class MessageAgentCatalogCollector(
        private val syncTime: Long,
        private val viewModel: AIChatViewModel
) : FlowCollector<List<AgentVO>> {
    override suspend fun emit(value: List<AgentVO>) {
        // Ignore catalog updates that belong to an outdated sync
        if (syncTime == viewModel.lastSyncTime) {
            val messages = MessageStore.getMessages(viewModel.activeCid)
            // The catalog list is not read; a restore runs only if at least one stored message has
            // a non-blank agent id.
            if (messages.any { !it.agentId.isNullOrBlank() }) {
                viewModel.restoreHistory()
            }
        }
    }
}
