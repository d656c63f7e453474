package com.galnetra.work.home

import unnamed.HomeTaskCard
import unnamed.OnboardingTracker

/**
 * Wraps an OnboardingTracker as a function that reports each given home task card's exposure.
 */
internal class HomeTaskCardExposureRef(private val receiver: OnboardingTracker) : (HomeTaskCard) -> Unit {

    override fun invoke(p1: HomeTaskCard) {
        (receiver as OnboardingTracker).trackCardExposure(p1)
    }
}
