/*
 * Forwards every value of the session gateway's plugin-selection flow for a link type and string
 * key into the given collector, suspending until that flow completes.
 */
package com.galnetra.work.home

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class HomeReferencedPluginFlatMap(
    private val viewModel: AccioWorkFragmentViewModel,
) {
    suspend operator fun invoke(
        collector: FlowCollector<Any?>,
        pair: Pair<RcLinkType, String>,
    ) {
        collector.emitAll(viewModel.sessionGateway.observePluginSelection(pair.first, pair.second))
    }
}
