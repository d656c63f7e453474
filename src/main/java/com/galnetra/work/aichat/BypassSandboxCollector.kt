/*
 * Mirrors each emitted Boolean into the view model's connectorSelectionSet, writing only when the
 * value differs.
 */
package com.galnetra.work.aichat

import kotlinx.coroutines.flow.FlowCollector

class BypassSandboxCollector(
        private val viewModel: AIChatViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (viewModel.connectorSelectionSet != value) {
            viewModel.connectorSelectionSet = value
        }
    }
}
