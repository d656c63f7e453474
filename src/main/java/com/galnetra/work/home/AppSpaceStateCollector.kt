/*
 * Refreshes the agent view and header on each app-space change without reading the emitted pair.
 * Logged-out users get only a render and header refresh; logged-in users also reload the selected
 * agent, with a second render if that reports a change.
 */
package com.galnetra.work.home

import kotlinx.coroutines.flow.FlowCollector
import unnamed.AppSpaceSubscriptionContext

internal class AppSpaceStateCollector(
    private val fragment: AccioWorkFragment,
) : FlowCollector<Pair<AppSpaceSubscriptionContext, Boolean>> {
    override suspend fun emit(value: Pair<AppSpaceSubscriptionContext, Boolean>) {
        fragment.renderAgent()
        if (!fragment.isLoggedIn()) {
            fragment.refreshHeaderButton(true, "home.spaceObserver")
            return
        }
        if (fragment.viewModel.reloadSelectedAgent()) {
            fragment.renderAgent()
        }
        fragment.refreshHeaderButton(true, "home.spaceObserver")
    }
}
