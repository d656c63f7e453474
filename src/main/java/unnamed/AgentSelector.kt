/*
 * Matches agents to home entries: resolveEntry picks an entry for the current agent and keeps it
 * only when findAgentByKey finds an agent for that entry's agentKey.
 */
package unnamed

import com.galnetra.work.home.AgentHomeSelector
import com.galnetra.work.runtime.vo.AgentVO

object AgentSelector {

  fun findAgentByKey(key: String, agentVOs: List<AgentVO>): AgentVO? {
    // Agents with null or blank ids are skipped; the isAccioAgent check runs only when key is
    // "accio" and no agent's type matches.
    return agentVOs.firstOrNull { it.id?.isNotBlank() == true && it.agentType == key }
      ?: if (key == "accio") {
        agentVOs.firstOrNull { it.id?.isNotBlank() == true && AgentHomeSelector.isAccioAgent(it) }
      } else {
        null
      }
  }

  fun resolveEntry(
    entries: List<HomeAgentEntry>,
    current: AgentVO?,
    agentVOs: List<AgentVO>
  ): HomeAgentEntry? {
    current ?: return null
    if (agentVOs.isEmpty()) {
      return null
    }
    if (!agentVOs.any { it.id == current.id }) {
      return null
    }
    val type = current.agentType
    val preferredType = if (!type.isNullOrBlank()) {
      entries.firstOrNull { it.agentType == type }
    } else {
      null
    }
    // Example: type "x" has no entry but current passes isAccioAgent, so the "accio" entry is
    // taken instead.
    val fallback = if (preferredType == null && AgentHomeSelector.isAccioAgent(current)) {
      entries.firstOrNull { it.agentType == "accio" }
    } else {
      null
    }
    val resolved = preferredType ?: fallback
    if (resolved != null && findAgentByKey(resolved.agentKey, agentVOs) != null) {
      return resolved
    }
    return null
  }
}
