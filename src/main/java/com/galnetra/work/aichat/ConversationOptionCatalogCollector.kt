/*
 * Every Unit emission makes the view model render its pending rounds; the value itself carries
 * nothing.
 */
package com.galnetra.work.aichat

import kotlinx.coroutines.flow.FlowCollector

class ConversationOptionCatalogCollector(
        private val viewModel: AIChatViewModel
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.renderPendingRounds()
    }
}
