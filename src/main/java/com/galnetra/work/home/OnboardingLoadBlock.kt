package com.galnetra.work.home

internal class OnboardingLoadBlock(
    private val viewModel: AccioWorkFragmentViewModel,
    private val request: RequestGuard.Request,
    private val queries: AccioWorkOnboardingConfig?,
    private val promotions: SceneResult?,
) {
    fun run() {
        // Stop if the request policy does not accept this token as finished.
        if (!viewModel.requestPolicy.finishRequest(token = request)) {
            return
        }
        // Discard results when the current config's key differs from this request's scope.
        if (viewModel.buildRequestKey(config = viewModel.configStore.currentConfig()) != request.scope) {
            return
        }
        // Null queries leave all state untouched, even when promotions exist.
        val rawConfig = queries ?: return
        viewModel.homeState.value = rawConfig
        if (promotions != null) {
            viewModel.setOnboardingConfig(value = promotions)
            viewModel.onboardingFresh = true
            viewModel.updatePromotionSnapshot()
        }
    }
}
