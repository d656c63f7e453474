package com.galnetra.work.home

import com.galnetra.work.runtime.vo.AgentVO

/**
 * Exposes the fragment's orderedHomeSwitcherAgents as a function value, recomputed on each call.
 */
internal class HomeSwitcherAgentsRef(private val receiver: AccioWorkFragment) : () -> List<AgentVO> {

    override fun invoke(): List<AgentVO> {
        return (receiver as AccioWorkFragment).orderedHomeSwitcherAgents()
    }
}
