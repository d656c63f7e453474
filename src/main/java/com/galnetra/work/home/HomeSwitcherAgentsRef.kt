package com.galnetra.work.home

import com.galnetra.work.runtime.vo.AgentVO
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds one fragment so orderedHomeSwitcherAgents can be passed as a supplier.
 */
internal class HomeSwitcherAgentsRef(receiver: AccioWorkFragment) : FunctionReferenceImpl(
    0,
    receiver,
    AccioWorkFragment::class.java,
    "orderedHomeSwitcherAgents",
    "orderedHomeSwitcherAgents()Ljava/util/List;",
    0
), Function0<List<AgentVO>> {

    /**
     * Calls the method on every invoke, so each caller gets the current order, not a list saved
     * earlier.
     */
    override fun invoke(): List<AgentVO> {
        return (receiver as AccioWorkFragment).orderedHomeSwitcherAgents()
    }
}
