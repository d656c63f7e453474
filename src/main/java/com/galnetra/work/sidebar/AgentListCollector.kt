package com.galnetra.work.sidebar

import com.galnetra.work.runtime.vo.AgentVO
import kotlinx.coroutines.flow.FlowCollector

// Rebuilds whenever the agent list of the current link type changes
class AgentListCollector(private val model: SidebarViewModel) : FlowCollector<List<AgentVO>> {
        override suspend fun emit(value: List<AgentVO>) {
            // The list contents are ignored; even an empty list triggers rebuild.
            model.rebuildList()
        }
    }
