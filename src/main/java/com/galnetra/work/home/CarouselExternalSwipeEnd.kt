/*
 * Adapts a carousel view to a three-argument function value that forwards each call unchanged to
 * endExternalSwipe.
 */
package com.galnetra.work.home

import com.galnetra.work.home.widget.WorkAgentCarouselView

internal class CarouselExternalSwipeEnd(private val receiver: WorkAgentCarouselView) : (Float, Float, Boolean) -> Unit {
    override fun invoke(p1: Float, p2: Float, p3: Boolean) {
        (receiver as WorkAgentCarouselView).endExternalSwipe(p1, p2, p3)
    }
}
