/*
 * On each emitted notice, resets the fragment's shownPcSpaceMismatch to null and then calls
 * showPcSpaceMismatchIfNeeded. The notice's contents are never read.
 */
package com.galnetra.work.home

import com.galnetra.work.runtime.ActiveNotice
import kotlinx.coroutines.flow.FlowCollector

internal class PcSpaceMismatchCollector(
    private val fragment: AccioWorkFragment,
) : FlowCollector<ActiveNotice> {
    override suspend fun emit(value: ActiveNotice) {
        fragment.shownPcSpaceMismatch = null
        fragment.showPcSpaceMismatchIfNeeded()
    }
}
