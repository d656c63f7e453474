/*
 * Emits the state's id list, substituting an empty list when the value is null.
 */
package com.galnetra.work.session

import kotlinx.coroutines.flow.FlowCollector
import unnamed.ResourceState

internal suspend fun FlowCollector<List<String>>.emitLegacyConversationSelection(
    state: ResourceState<List<String>?>,
) {
    emit(state.value.orEmpty())
}
