package com.galnetra.work.home

import kotlinx.coroutines.flow.FlowCollector

internal class AttributionDecisionCollector(
    private val fragment: AccioWorkFragment,
) : FlowCollector<Unit> {
    /**
     * The Unit value carries nothing. Each emission just retries the pending attribution decision.
     */
    override suspend fun emit(value: Unit) {
        fragment.applyAttributionAgentDecisionIfReady()
    }
}
