package com.galnetra.work.home

import kotlinx.coroutines.flow.FlowCollector
import unnamed.AppSpaceState

/**
 * Ignores the emitted state; any space change re-runs both pending attribution checks.
 */
internal class AttributionDecisionCollector(
    private val fragment: AccioWorkFragment
) : FlowCollector<AppSpaceState> {

    override suspend fun emit(value: AppSpaceState) {
        fragment.applyPendingAttributedHomeSelectionIfReady()
        fragment.applyAttributionAgentDecisionIfReady()
    }
}
