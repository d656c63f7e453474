/*
 * On each plugin list update, re-shows the plugin panel only if its popup is already open; the
 * pair's second list is ignored.
 */
package com.galnetra.work.aichat

import com.galnetra.work.widget.ComposeBar
import com.galnetra.work.widget.ComposePluginPanelController
import kotlinx.coroutines.flow.FlowCollector
import unnamed.ComposePluginItem

internal class PluginPanelCollector(
    private val activity: AIChatActivity,
) : FlowCollector<Pair<List<ComposePluginItem>, List<String>>> {
    override suspend fun emit(value: Pair<List<ComposePluginItem>, List<String>>) {
        handlePluginUpdate(value)
    }

    private suspend fun handlePluginUpdate(pair: Pair<List<ComposePluginItem>, List<String>>) {
        val (plugins, _) = pair
        val controller: ComposePluginPanelController = activity.pluginPanelController
        if (controller.isPopupShowing()) {
            val bar: ComposeBar = activity.composeBar
            // Re-shows the panel at the compose bar with the agent-filtered plugins and the view
            // model's current connector options, required ids and scope key, plus the route's link
            // type.
            controller.show(
                bar,
                activity.viewModel.filterPluginsForAgent(plugins),
                activity.viewModel.resolveConnectorOptions().toList(),
                activity.routeLinkType,
                activity.viewModel.requiredPluginIds(),
                activity.viewModel.pluginScopeKey(),
            )
        }
    }
}
