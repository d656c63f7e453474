/*
 * Applies a finished onboarding load to the view model, but only if the request guard accepts the
 * request and its scope still matches the current onboarding scope.
 */
package com.galnetra.work.home

import unnamed.AccioWorkOnboardingConfig
import unnamed.RequestGuard
import unnamed.SceneResult

internal class OnboardingLoadBlock(
    private val viewModel: AccioWorkFragmentViewModel,
    private val request: RequestGuard.Request,
    private val queries: AccioWorkOnboardingConfig?,
    private val promotions: SceneResult?,
) {
    fun run() {
        if (!viewModel.requestGuard.finishRequest(request)) {
            return
        }
        if (viewModel.requestKeyOf(viewModel.onboardingStore.buildScope()) != request.scope) {
            return
        }
        // A null plan stops here, so any promotions are then ignored too.
        val rawConfig = queries ?: return
        viewModel._onboardingPlan.value = rawConfig
        if (promotions != null) {
            viewModel.onboardingConfig = promotions
            viewModel.onboardingFresh = true
            viewModel.updatePromotionSnapshot()
        }
    }
}
