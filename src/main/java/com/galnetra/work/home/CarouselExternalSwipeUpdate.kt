/*
 * Wraps a carousel view as a one-argument function that forwards each value to
 * updateExternalSwipe.
 */
package com.galnetra.work.home

import com.galnetra.work.home.widget.WorkAgentCarouselView

internal class CarouselExternalSwipeUpdate(private val receiver: WorkAgentCarouselView) : (Float) -> Unit {
    override fun invoke(p1: Float) {
        (receiver as WorkAgentCarouselView).updateExternalSwipe(p1)
    }
}
