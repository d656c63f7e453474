/*
 * Passes every Unit emission from a flow on to the fragment's pending exhibition source retry.
 */
package com.galnetra.work.home

import kotlinx.coroutines.flow.FlowCollector

internal class ExhibitionSrcCollector(
    private val fragment: AccioWorkFragment
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        fragment.startPendingExhibitionSrcRetry()
    }
}
