/*
 * Binds an agent id so callers can merge legacy conversation selection ids against a plugin list
 * by invoking the instance, while PluginSelectionStore.mergeLegacySelection does the merge itself.
 */
package com.galnetra.work.session

import com.galnetra.work.feature.selection.PluginSelectionStore
import com.galnetra.work.runtime.vo.AgentVO

internal class LegacyConversationSelectionMerger(
    private val agentId: String,
) {
    suspend operator fun invoke(
        conversationSelectionIds: List<String>,
        plugins: List<AgentVO>,
    ): List<String> {
        return PluginSelectionStore.Companion.mergeLegacySelection(
            legacyIds = conversationSelectionIds,
            plugins = plugins,
            agentId = agentId,
        )
    }
}
