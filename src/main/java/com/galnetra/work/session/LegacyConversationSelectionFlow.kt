/*
 * Maps each legacy conversation-selection state from source to a non-null id list, one emission
 * per state, so a null value becomes an empty list.
 */
package com.galnetra.work.session

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import unnamed.ResourceState

internal class LegacyConversationSelectionFlow(
    private val source: Flow<ResourceState<List<String>?>>,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect { state ->
            collector.emitLegacyConversationSelection(state)
        }
    }
}
