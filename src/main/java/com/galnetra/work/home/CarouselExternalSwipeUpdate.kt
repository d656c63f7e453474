package com.galnetra.work.home

import com.galnetra.work.home.widget.WorkAgentCarouselView
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds one carousel view so its updateExternalSwipe can be passed around as a (Float) -> Unit
 * callback.
 */
internal class CarouselExternalSwipeUpdate(receiver: WorkAgentCarouselView) :
    FunctionReferenceImpl(1, receiver, WorkAgentCarouselView::class.java, "updateExternalSwipe", "updateExternalSwipe\$Main_release(F)V", 0), (Float) -> Unit {
    /**
     * Forwards the swipe value unchanged to the bound view.
     */
    override fun invoke(p1: Float) {
        (receiver as WorkAgentCarouselView).updateExternalSwipe(p1)
    }
}
