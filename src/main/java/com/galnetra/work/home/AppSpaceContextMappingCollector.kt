/*
 * Adapts an app-space state stream by turning each state into a subscription context paired with
 * its resolved flag and forwarding it downstream, one emission per state.
 */
package com.galnetra.work.home

import kotlinx.coroutines.flow.FlowCollector
import unnamed.AppSpaceState
import unnamed.AppSpaceSubscriptionContext

internal class AppSpaceContextMappingCollector(
    private val collector: FlowCollector<Pair<AppSpaceSubscriptionContext, Boolean>>,
) : FlowCollector<AppSpaceState> {
    override suspend fun emit(value: AppSpaceState) {
        val mapped =
            AppSpaceSubscriptionContext.fromState(value) to value.isResolved
        collector.emit(mapped)
    }
}
