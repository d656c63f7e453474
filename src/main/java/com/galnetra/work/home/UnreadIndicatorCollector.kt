/*
 * Refreshes the fragment's unread indicators on every Unit emission, since the signal carries no
 * data.
 */
package com.galnetra.work.home

import kotlinx.coroutines.flow.FlowCollector

internal class UnreadIndicatorCollector(
    private val fragment: AccioWorkFragment,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        fragment.refreshUnreadIndicators()
    }
}
