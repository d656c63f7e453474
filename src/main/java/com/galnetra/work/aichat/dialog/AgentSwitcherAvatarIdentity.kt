/*
 * Builds the agent switcher's avatar identity from an agent: trims both avatar fields and keeps
 * the agent name as a fallback for display only when neither field holds any text after trimming.
 */
package com.galnetra.work.aichat.dialog

import com.galnetra.work.runtime.vo.AgentVO

data class AgentSwitcherAvatarIdentity(
    val agentId: String,
    val avatarUrl: String,
    val avatar: String,
    val agentType: String?,
    /** Agent name; set only when both [avatarUrl] and [avatar] are empty. */
    val generatedName: String?
) {
    companion object {
        fun fromAgent(agent: AgentVO): AgentSwitcherAvatarIdentity {
            // Null fields become empty strings, so both avatar fields are never null and
            // whitespace-only values count as empty.
            val u = agent.avatarUrl.orEmpty().trim()
            val a = agent.avatar.orEmpty().trim()
            val id = agent.id
            return AgentSwitcherAvatarIdentity(
                agentId = id,
                avatarUrl = u,
                avatar = a,
                agentType = agent.agentType,
                generatedName = agent.name.takeIf { u.isEmpty() && a.isEmpty() }
            )
        }
    }

}
