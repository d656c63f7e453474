package com.galnetra.work.home

import com.galnetra.work.home.widget.WorkAgentCarouselView
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds one carousel view so its endExternalSwipe can be passed around as a three-argument
 * callback.
 */
internal class CarouselExternalSwipeEnd(receiver: WorkAgentCarouselView) :
    FunctionReferenceImpl(3, receiver, WorkAgentCarouselView::class.java, "endExternalSwipe", "endExternalSwipe\$Main_release(FFZ)V", 0), (Float, Float, Boolean) -> Unit {
    /**
     * Forwards all three arguments unchanged, in the same order.
     */
    override fun invoke(p1: Float, p2: Float, p3: Boolean) {
        (receiver as WorkAgentCarouselView).endExternalSwipe(p1, p2, p3)
    }
}
