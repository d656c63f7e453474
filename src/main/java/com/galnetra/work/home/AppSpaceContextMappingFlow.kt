/*
 * Wraps an app-space state flow so that collecting it yields context and resolved-flag pairs; each
 * collect call subscribes to the source again through a new mapping collector.
 */
package com.galnetra.work.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import unnamed.AppSpaceState
import unnamed.AppSpaceSubscriptionContext

internal class AppSpaceContextMappingFlow(
    private val flow: Flow<AppSpaceState>,
) : Flow<Pair<AppSpaceSubscriptionContext, Boolean>> {
    override suspend fun collect(
        collector: FlowCollector<Pair<AppSpaceSubscriptionContext, Boolean>>,
    ) {
        flow.collect(
            AppSpaceContextMappingCollector(collector),
        )
    }
}
