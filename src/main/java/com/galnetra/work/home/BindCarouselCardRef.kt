/*
 * Passes a card, an agent and a selection flag unchanged to the fragment's bindCarouselCard
 * method.
 */
package com.galnetra.work.home

import com.galnetra.work.home.widget.WorkAgentCard
import com.galnetra.work.runtime.vo.AgentVO

internal fun AccioWorkFragment.bindCarouselCardRef(card: WorkAgentCard, agent: AgentVO, isSelected: Boolean) {
    bindCarouselCard(card, agent, isSelected)
}
