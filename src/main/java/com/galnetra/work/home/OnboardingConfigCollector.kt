/*
 * Stores each emitted onboarding config on the fragment, with null replaced by
 * AccioWorkOnboardingConfig.EMPTY. It then re-renders onboarding for the current agent so the new
 * config is used.
 */
package com.galnetra.work.home

import kotlinx.coroutines.flow.FlowCollector
import unnamed.AccioWorkOnboardingConfig

internal class OnboardingConfigCollector(
    private val fragment: AccioWorkFragment
) : FlowCollector<AccioWorkOnboardingConfig?> {

    override suspend fun emit(value: AccioWorkOnboardingConfig?) {
        fragment.onboardingConfig = value ?: AccioWorkOnboardingConfig.EMPTY
        fragment.renderOnboardingForCurrentAgent()
    }
}
