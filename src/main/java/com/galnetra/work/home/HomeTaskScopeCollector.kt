/*
 * Closes the fragment's open home task sheet with reason "scope_changed" whenever the observed
 * agent session becomes null; non-null sessions change nothing here.
 */
package com.galnetra.work.home

import kotlinx.coroutines.flow.FlowCollector
import unnamed.AgentSession

internal class HomeTaskScopeCollector(
    private val fragment: AccioWorkFragment
) : FlowCollector<AgentSession?> {

    override suspend fun emit(value: AgentSession?) {
        if (value == null) {
            fragment.homeTaskSheet?.close("scope_changed")
        }
    }
}
