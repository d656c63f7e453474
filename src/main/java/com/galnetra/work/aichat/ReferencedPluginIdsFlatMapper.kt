/*
 * Forwards one of two plugin selection flows from the session gateway into this collector, chosen
 * by the model id in the key pair.
 */
package com.galnetra.work.aichat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<List<String>>.emitReferencedPlugins(
    viewModel: AIChatViewModel,
    keyPair: Pair<String, String>
) {
    val (stateKey, currentModelId) = keyPair
    // A blank id such as "" or "  " uses observePluginSelection; any other id is passed on to
    // observePluginSelections.
    val observeFlow = if (currentModelId.isBlank()) {
        viewModel.sessionGateway.observePluginSelection(
            viewModel.linkType,
            stateKey
        )
    } else {
        viewModel.sessionGateway.observePluginSelections(
            viewModel.linkType,
            stateKey,
            currentModelId
        )
    }
    // emitAll suspends until the chosen flow completes.
    emitAll(observeFlow)
}
