package com.galnetra.work.home

import com.galnetra.work.runtime.AccioWorkRuntime
import kotlinx.coroutines.flow.FlowCollector

internal class PcSpaceMismatchCollector(
    private val fragment: AccioWorkFragment,
) : FlowCollector<AccioWorkRuntime.PcSpaceMismatch> {
    override suspend fun emit(value: AccioWorkRuntime.PcSpaceMismatch) {
        // Clears the recorded shown mismatch before every check, on each emission.
        fragment.shownPcSpaceMismatch = null
        fragment.showPcSpaceMismatchIfNeeded()
    }
}
