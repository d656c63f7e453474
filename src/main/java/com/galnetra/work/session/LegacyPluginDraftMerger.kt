/*
 * Binds an agent id so draft selection ids can be merged against a plugin list by invoking the
 * instance, delegating to PluginSelectionStore.mergeLegacySelection.
 */
package com.galnetra.work.session

import com.galnetra.work.feature.selection.PluginSelectionStore
import com.galnetra.work.runtime.vo.AgentVO

internal class LegacyPluginDraftMerger(
    private val agentId: String,
) {
    suspend operator fun invoke(
        draftSelectionIds: List<String>,
        plugins: List<AgentVO>,
    ): List<String> {
        return PluginSelectionStore.Companion.mergeLegacySelection(
            legacyIds = draftSelectionIds,
            plugins = plugins,
            agentId = agentId,
        )
    }
}
