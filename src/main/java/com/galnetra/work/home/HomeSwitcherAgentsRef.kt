package com.galnetra.work.home

import com.galnetra.work.runtime.vo.AgentVO
import kotlin.jvm.functions.Function0

/**
 * Binds one fragment so orderedHomeSwitcherAgents can be passed as a supplier.
 */
internal class HomeSwitcherAgentsRef(private val receiver: AccioWorkFragment) : Function0<List<AgentVO>> {

    /**
     * Calls the method on every invoke, so each caller gets the current order, not a list saved
     * earlier.
     */
    override fun invoke(): List<AgentVO> {
        return (receiver as AccioWorkFragment).orderedHomeSwitcherAgents()
    }
}
