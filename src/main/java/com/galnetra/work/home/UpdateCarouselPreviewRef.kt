/*
 * Passes the current and target agents and the raw progress value unchanged to
 * updateCarouselContentPreview.
 */
package com.galnetra.work.home

import com.galnetra.work.runtime.vo.AgentVO

internal fun AccioWorkFragment.updateCarouselPreviewRef(
    currentAgent: AgentVO,
    targetAgent: AgentVO,
    rawProgress: Float,
) {
    updateCarouselContentPreview(currentAgent, targetAgent, rawProgress)
}
