/*
 * Behaves exactly like SidebarDotCollector: each Unit emission triggers refreshSidebarMenuDot on
 * the activity, ignoring the value.
 */
package com.galnetra.work.aichat

import kotlinx.coroutines.flow.FlowCollector

internal class SidebarDotRefreshCollector(
    private val activity: AIChatActivity,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        collectSidebarRefresh(value)
    }

    private suspend fun collectSidebarRefresh(value: Unit) {
        activity.refreshSidebarMenuDot()
    }
}
