/*
 * Refreshes view-model state only when the emitted key equals the active conversation id; other
 * keys are ignored.
 */
package com.galnetra.work.aichat

import kotlinx.coroutines.flow.FlowCollector

internal class WorkspaceKeyCollector(private val viewModel: AIChatViewModel) :
    FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value == viewModel.activeCid) viewModel.refreshStateStatic()
    }
}
