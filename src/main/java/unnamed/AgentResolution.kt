/*
 * Pairs an agent id with its agent value, which may be null.
 */
package unnamed

import com.galnetra.work.runtime.vo.AgentVO

data class AgentResolution(val agentId: String, val agent: AgentVO?)
