/*
 * Updates the plugin UI whenever the detail state changes, treating a null state as no plugins and
 * ignoring the Set in the pair. It first resolves pending onboarding plugins and then marks the
 * displayed plugins as referenced on the compose bar. Last, it redraws the plugin panel only if
 * that panel exists and is open.
 */
package com.galnetra.work.home

import com.galnetra.work.runtime.AccioWorkRuntime
import kotlinx.coroutines.flow.FlowCollector

internal class PluginsCollector(
    private val fragment: AccioWorkFragment,
) : FlowCollector<Pair<AccioWorkRuntime.DetailState?, Set<String>>> {
    override suspend fun emit(value: Pair<AccioWorkRuntime.DetailState?, Set<String>>) {
        val (markdown, _) = value
        val plugins = markdown?.plugins.orEmpty()
        fragment.resolvePendingOnboardingPlugin(plugins, false)
        // Example: with displayed ids {a} and plugins a and b, only a is passed to
        // setReferencedPlugins.
        val selectedPluginIds = fragment.displayedPluginIds().toSet()
        fragment.composeBar.setReferencedPlugins(
            plugins.filter { it.id in selectedPluginIds },
        )
        // The panel controller is lateinit and may not have been created yet.
        val panel = try {
            fragment.pluginPanelController
        } catch (notCreated: UninitializedPropertyAccessException) {
            return
        }
        // Only a popup that is already showing is redrawn; nothing here opens it.
        if (!panel.isPopupShowing()) return
        val list = fragment.viewModel.pluginsForAgent(fragment.selectedAgent, plugins)
        val selected = fragment.viewModel.selectedAgentPluginIds().toSet()
        val linkTypeNow = fragment.viewModel.linkType.value
        val required = fragment.selectedAgent?.requiredPluginIds?.toSet().orEmpty()
        panel.show(
            fragment.composeBar,
            list,
            selected,
            linkTypeNow,
            required,
            fragment.viewModel.agentKey(fragment.selectedAgent?.id),
        )
    }
}
