/*
 * Pushes each emitted model's name and id into the compose bar's model label.
 */
package com.galnetra.work.home

import kotlinx.coroutines.flow.FlowCollector
import unnamed.ModelVO

internal class SelectedModelCollector(
    private val fragment: AccioWorkFragment,
) : FlowCollector<ModelVO> {
    override suspend fun emit(value: ModelVO) {
        fragment.composeBar.setModelLabel(value.name, value.id)
    }
}
