/*
 * Forwards agent selection to selectCarouselAgent and returns its Boolean result unchanged.
 */
package com.galnetra.work.home

import com.galnetra.work.runtime.vo.AgentVO

internal fun AccioWorkFragment.selectCarouselAgentRef(agent: AgentVO, source: String, clearContent: Boolean): Boolean {
    return selectCarouselAgent(agent, source, clearContent)
}
