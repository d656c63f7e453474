/*
 * On each refresh signal, refreshes the conversation option catalog if needed, but only while the
 * fragment is added and still has a view.
 */
package com.galnetra.work.home

import kotlinx.coroutines.flow.FlowCollector

internal class LanguageRefreshCollector(
    private val fragment: AccioWorkFragment
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        if (fragment.isAdded && fragment.view != null) {
            fragment.refreshConversationOptionCatalogIfNeeded()
        }
    }
}
