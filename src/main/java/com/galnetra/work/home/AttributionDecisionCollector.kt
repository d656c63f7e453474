package com.galnetra.work.home

import kotlinx.coroutines.flow.FlowCollector
import unnamed.AppSpaceState

/**
 * Ignores the emitted state; any space change re-runs both pending attribution checks.
 * The value carries nothing the checks need. Each emission just retries the pending attribution decision.
 */
internal class AttributionDecisionCollector(
    private val fragment: AccioWorkFragment,
) : FlowCollector<AppSpaceState> {

    override suspend fun emit(value: AppSpaceState) {
        fragment.applyPendingAttributedHomeSelectionIfReady()
        fragment.applyAttributionAgentDecisionIfReady()
    }
}
