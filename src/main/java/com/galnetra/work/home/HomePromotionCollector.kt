/*
 * Ignores the contents of each emitted promotion snapshot, including null, and on every emission
 * re-renders the home agent entry and then updates onboarding visibility on the fragment.
 */
package com.galnetra.work.home

import kotlinx.coroutines.flow.FlowCollector

internal class HomePromotionCollector(
    private val fragment: AccioWorkFragment
) : FlowCollector<AccioWorkFragmentViewModel.HomePromotionSnapshot?> {

    override suspend fun emit(value: AccioWorkFragmentViewModel.HomePromotionSnapshot?) {
        fragment.renderHomeAgentEntry()
        fragment.updateOnboardingVisibility()
    }
}
