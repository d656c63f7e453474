package com.galnetra.work.aichat

import kotlinx.coroutines.flow.FlowCollector
import unnamed.AccountMembershipCache
import unnamed.CatalogItem

class ModelCatalogCollector(
        private val viewModel: AIChatViewModel
) : FlowCollector<List<CatalogItem>> {
    override suspend fun emit(value: List<CatalogItem>) {
        val current = viewModel.currentSelectedModel
        val next = AccountMembershipCache.resolveModel(
                current = current,
                models = value,
                linkType = viewModel.linkType
        )
        // Writes the selection only when resolving against the new catalog yields a different
        // model.
        if (next != current) {
            viewModel.modelSelection.value = next
        }
    }
}
