package unnamed

import com.galnetra.work.runtime.vo.AgentVO

data class AgentCatalogState(
    val agents: List<AgentVO> = emptyList(),
    val source: String = "empty",
    val isAuthoritativeComplete: Boolean = false,
    val rawAgents: List<AgentVO> = agents,
)
