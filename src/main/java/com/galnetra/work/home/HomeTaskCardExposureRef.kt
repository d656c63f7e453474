package com.galnetra.work.home

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import unnamed.HomeTaskCard
import unnamed.OnboardingTracker

/**
 * Binds one OnboardingTracker so its expose method can be passed as a (HomeTaskCard) -> Unit
 * callback.
 */
internal class HomeTaskCardExposureRef(receiver: OnboardingTracker) : FunctionReferenceImpl(
    1,
    receiver,
    OnboardingTracker::class.java,
    "expose",
    "expose(Lcom/galnetra/work/home/promotions/HomeTaskCard;)V",
    0
), Function1<HomeTaskCard, Unit> {

    /**
     * Each call reports exposure of the given card on the bound tracker.
     */
    override fun invoke(p1: HomeTaskCard) {
        (receiver as OnboardingTracker).expose(p1)
    }
}
