/*
 * Collects agent lists and makes the agent whose id equals model.lastContent the model's agent,
 * clearing pendingAgentId.
 */
package com.galnetra.work.aichat

import com.galnetra.work.runtime.vo.AgentVO
import kotlinx.coroutines.flow.FlowCollector

class AgentListCollector(
    private val model: AIChatViewModel,
) : FlowCollector<List<AgentVO>> {
    override suspend fun emit(value: List<AgentVO>) {
        selectCurrentAgent(value)
    }

    suspend fun selectCurrentAgent(list: List<AgentVO>) {
        // If no id matches, agent and pendingAgentId both stay as they were.
        list.firstOrNull { it.id == model.lastContent }?.let { agent ->
            model.pendingAgentId = null
            model.agent = agent
        }
    }
}
