package unnamed

import com.galnetra.work.runtime.vo.AgentVO

data class AgentCatalogState(
    val agents: List<AgentVO> = emptyList(),
    val source: String = "empty",
    val isAuthoritativeComplete: Boolean = false,
    val rawAgents: List<AgentVO> = agents,
) {
    /** The names the home selector reads: the source, a complete authoritative snapshot, every agent as received, the kept agents. */
    val sourceLabel: String get() = source
    val isCompleteSnapshot: Boolean get() = isAuthoritativeComplete
    val allAgents: List<AgentVO> get() = rawAgents
    val agentList: List<AgentVO> get() = agents
}
