/*
 * Asks the fragment to present login space selection whenever a non-null string is emitted; null
 * emissions are ignored.
 */
package com.galnetra.work.home

import kotlinx.coroutines.flow.FlowCollector

internal class AppSpaceLoginCollector(
    private val fragment: AccioWorkFragment,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            fragment.presentLoginSpaceSelectionIfNeeded()
        }
    }
}
