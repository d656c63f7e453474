/*
 * Applies one plugin on/off change for an agent and returns the resulting bindings. The server
 * call is made first. When the agent is enabled or a conversation is given, its result is used;
 * otherwise the change is kept as a local draft selection. Bindings without a version that belong
 * to a conversation are also saved locally under that conversation's scope. isCurrent is called
 * after each suspending step so that a stale update can stop before it writes.
 */
package com.galnetra.work.session

import com.galnetra.work.feature.FeatureSource
import com.galnetra.work.feature.selection.PluginSelectionStore
import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.model.AgentPluginBindings
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

private class PluginBindingUpdate(
    private val agentId: String,
    private val pluginId: String,
    private val enabled: Boolean,
    private val conversationId: String?,
    private val gateway: AccioWorkSessionGateway,
    private val linkType: RcLinkType
) {
    suspend operator fun invoke(
        manager: RemoteControlManager,
        isCurrent: () -> Unit
    ): AgentPluginBindings {
        val serverBindings = manager.setPluginBinding(agentId, pluginId, enabled, conversationId)
        isCurrent()
        // In the draft branch the server result is never unwrapped, so a failed server call does
        // not reach the caller there.
        val bindings = if (manager.isAgentEnabled || !conversationId.isNullOrBlank()) {
            serverBindings.getOrThrow()
        } else {
            val draftScope = gateway.linkTypeState.resolveStrictAgentScope(linkType, agentId)
                ?: throw IllegalStateException("Plugin draft scope changed")
            // The ids returned by saveDraft become the referenced set that togglePlugin combines
            // with the current selection to add or remove pluginId.
            val referencedIds = gateway.pluginSelectionStore.saveDraft(
                draftScope,
                gateway.getReferencedPluginIds(linkType, agentId)
            )
            isCurrent()
            val selected = PluginSelectionStore.togglePlugin(
                referencedIds,
                pluginId,
                enabled,
                gateway.selectedPluginIds(linkType, agentId)
            )
            gateway.pluginSelectionStore.saveSelection(
                scope = draftScope,
                selectedPluginIds = selected
            )
            AgentPluginBindings(agentId, selected, null, null)
        }
        // Version-less bindings for a conversation are copied into local storage, and a scope that
        // cannot be resolved throws rather than skipping the save.
        if (bindings.pluginBindingVersion == null && !conversationId.isNullOrBlank()) {
            val scope = gateway.linkTypeState.resolveGroupScope(linkType, conversationId)
                ?: throw IllegalStateException("Plugin selection scope changed")
            gateway.pluginSelectionStore.saveWithSource(
                scope = scope,
                selectedPluginIds = bindings.pluginIds,
                source = FeatureSource.REFERENCED_COMMAND
            )
        }
        return bindings
    }
}
