/*
 * Maps each legacy plugin draft state from source to a non-null id list, emitting once per
 * upstream state.
 */
package com.galnetra.work.session

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import unnamed.ResourceState

internal class LegacyPluginDraftFlow(
    private val source: Flow<ResourceState<List<String>?>>,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect { state ->
            collector.emitLegacyPluginDraft(state)
        }
    }
}
