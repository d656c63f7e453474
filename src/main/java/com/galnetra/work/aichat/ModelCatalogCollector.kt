/*
 * Keeps the view model's selected model consistent with each new model catalog by running it
 * through the membership cache's resolver.
 */
package com.galnetra.work.aichat

import kotlinx.coroutines.flow.FlowCollector
import unnamed.AccountMembershipCache
import unnamed.ModelVO

class ModelCatalogCollector(
        private val viewModel: AIChatViewModel
) : FlowCollector<List<ModelVO>> {
    override suspend fun emit(value: List<ModelVO>) {
        // With no selection yet, ModelVO.DEFAULT is what gets passed as the requested model.
        val current = viewModel.selectedModel.value ?: ModelVO.DEFAULT
        val next = AccountMembershipCache.resolveModel(
                requested = current,
                catalog = value,
                linkType = viewModel.linkType
        )
        // Only a different resolved model is written back, so an unchanged result leaves the
        // selection alone.
        if (next != current) {
            viewModel.selectedModel.value = next
        }
    }
}
