/*
 * Filters each agent catalog update down to agents not marked "uninstalled" and publishes that
 * list, both on its own and inside a copied catalog state.
 */
package com.galnetra.work.home

import com.galnetra.work.runtime.vo.AgentVO
import kotlinx.coroutines.flow.FlowCollector
import unnamed.AgentCatalogState

internal class AgentListCollector(private val model: AccioWorkFragmentViewModel) : FlowCollector<AgentCatalogState> {
    override suspend fun emit(value: AgentCatalogState) {
        onAgentsChanged(value)
    }

    suspend fun onAgentsChanged(state: AgentCatalogState) {
        val iterable: Iterable<AgentVO> = state.agentList
        val list = ArrayList<AgentVO>()
        for (agent in iterable) {
            if (agent.status != "uninstalled") {
                list.add(agent)
            }
        }
        model._agents.value = list
        model._catalogState.value = state.copy(agents = list)
        // The flag is only ever raised here, so an empty update leaves an earlier true value in
        // place.
        if (!list.isEmpty()) {
            model._hasAgents.value = true
        }
    }
}
