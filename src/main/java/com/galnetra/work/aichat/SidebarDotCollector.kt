/*
 * On every Unit emission, the collector recomputes the activity's sidebar menu dot; the emitted
 * value carries nothing.
 */
package com.galnetra.work.aichat

import kotlinx.coroutines.flow.FlowCollector

internal class SidebarDotCollector(
    private val activity: AIChatActivity,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        collectSidebarUpdate(value)
    }

    private suspend fun collectSidebarUpdate(value: Unit) {
        activity.refreshSidebarMenuDot()
    }
}
