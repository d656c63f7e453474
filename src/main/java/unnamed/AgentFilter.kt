package unnamed

import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.runtime.vo.ConversationVO

/**
 * Agent filtering configuration
 * Manages which agents should be hidden from the agent list and conversation lists
 */
object AgentFilter {

    /**
     * Predefined list of plugin IDs that should be excluded from display
     * When an agent belongs to any of these plugins, it will be filtered out from both
     * the agent list and conversation list
     */
    private val EXCLUDED_PLUGIN_IDS: Set<String> = setOf("")

    /**
     * Check if an agent should be excluded based on its source plugin ID
     * @param agent The agent to check
     * @return true if the agent should be excluded, false otherwise
     */
    fun isExcludedAgent(agent: AgentVO): Boolean = agent.sourcePluginId.isExcludedPluginId()

    /**
     * Get all agent IDs that should be filtered from display
     * @param agents The list of agents to check
     * @return Set of agent IDs that should be excluded
     */
    fun getFilteredAgentIds(agents: List<AgentVO>): Set<String> {
        // Duplicate IDs collapse into the set, and blank agent IDs are dropped, so the result
        // never holds a blank ID.
        return agents
            .asSequence()
            .filter { isExcludedAgent(it) }
            .map { it.id }
            .filter { !it.isBlank() }
            .toSet()
    }

    /**
     * Filter out excluded agents from the list based on their source plugin ID
     * @param agents The list of agents to filter
     * @return Filtered list with excluded agents removed
     */
    fun filterOutExcludedAgents(agents: List<AgentVO>): List<AgentVO> {
        // Keeps the input order; agents with null or blank plugin IDs are always kept.
        return agents.filterNot { isExcludedAgent(it) }
    }

    /**
     * Filter conversations based on agent exclusion list
     * @param conversations The list of conversations to filter
     * @param blockedAgentIds The set of agent IDs that should be filtered
     * @return Filtered list with excluded conversations removed
     */
    fun filterBlockedConversations(
        conversations: List<ConversationVO>,
        blockedAgentIds: Set<String>
    ): List<ConversationVO> {
        // Matching is exact and case-sensitive; an empty blocked set returns every conversation.
        return conversations.filterNot { conversation ->
            blockedAgentIds.contains(conversation.agentId)
        }
    }

    /**
     * Filter out excluded plugin IDs from a list
     * @param pluginIds The list of plugin IDs to filter
     * @return Filtered list with excluded plugin IDs removed
     */
    fun filterOutExcludedPluginIds(pluginIds: List<String>): List<String> {
        // Order is kept, and null or blank entries are never removed.
        return pluginIds.filterNot { pluginId ->
            pluginId.isExcludedPluginId()
        }
    }

    /**
     * Get the set of excluded plugin IDs
     * @return Set of plugin IDs that should be excluded
     */
    fun getExcludedPluginIds(): Set<String> {
        // Returns the shared set itself, not a copy.
        return EXCLUDED_PLUGIN_IDS
    }

    /**
     * Extension function to check if a plugin ID is in the excluded list
     */
    fun String?.isExcludedPluginId(): Boolean {
        // The blank check runs first, so null or blank IDs are never excluded, whatever the set
        // holds.
        return !this.isNullOrBlank() && this in EXCLUDED_PLUGIN_IDS
    }
}
