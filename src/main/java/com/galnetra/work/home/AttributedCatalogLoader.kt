/*
 * Refreshes the attributed agent catalog via the view model's session gateway, returning its
 * nullable state.
 */
package com.galnetra.work.home

import unnamed.AgentCatalogState

internal class AttributedCatalogLoader(
    private val viewModel: AccioWorkFragmentViewModel,
) {
    suspend fun load(): AgentCatalogState? = viewModel.sessionGateway.refreshAttributedAgentCatalog()
}
