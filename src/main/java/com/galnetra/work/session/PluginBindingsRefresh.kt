/*
 * Loads an agent's plugin bindings from the server and brings the local selection state in line
 * with them. Version 2 bindings for a conversation may first go through the legacy migration,
 * which reads referenced ids and enables plugins through the two command helpers. If there are no
 * bindings and the agent is disabled, the local draft is reset to the referenced ids. Version-less
 * conversation bindings are copied into the conversation's selection. isCurrent runs after each
 * server or store step.
 */
package com.galnetra.work.session

import com.galnetra.work.feature.FeatureSource
import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.model.AgentPluginBindings
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import java.util.concurrent.CancellationException

private class PluginBindingsRefresh(
    private val agentId: String,
    private val conversationId: String?,
    private val migrateLegacySelection: Boolean,
    private val gateway: AccioWorkSessionGateway,
    private val linkType: RcLinkType
) {
    suspend operator fun invoke(
        manager: RemoteControlManager,
        isCurrent: () -> Unit
    ): AgentPluginBindings? {
        var bindings = manager.getPluginBindings(agentId, conversationId).getOrThrow()
        isCurrent()

        // Migration runs only when it is requested, the conversation id is non-blank and the
        // server reports version 2; null bindings skip it.
        if (migrateLegacySelection && !conversationId.isNullOrBlank() && bindings?.pluginBindingVersion == 2) {
            val scope = gateway.sessionStore.resolveAgentScope(linkType, agentId)
                ?: throw IllegalStateException("Plugin binding scope changed")
            try {
                bindings = gateway.legacyPluginBindingMigration.migrate(
                    scope = scope.cacheKey,
                    conversationId = conversationId,
                    initial = bindings,
                    assertCurrent = isCurrent,
                    readLegacy = ReferencedPluginIdsFetch(
                        manager = manager,
                        agentId = agentId,
                        conversationId = conversationId
                    )::invoke,
                    enable = PluginBindingToggle(
                        manager = manager,
                        agentId = agentId,
                        conversationId = conversationId
                    )::invoke,
                    // Migration errors are ignored; the server bindings are kept.
                    onFailure = { }
                )
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops. Any other error leaves bindings
                // at the server value, because the assignment never happened.
                if (e is CancellationException) throw e
            }
            isCurrent()
        }

        if (bindings == null && !manager.isAgentEnabled()) {
            val scope = gateway.sessionStore.resolveStrictAgentScope(linkType, agentId)
                ?: throw IllegalStateException("Plugin draft scope changed")
            gateway.pluginSelectionStore.overwriteSelection(
                scope = scope,
                pluginIds = gateway.getReferencedPluginIds(linkType, agentId)
            )
            isCurrent()
        }

        if (bindings != null && bindings.pluginBindingVersion == null && !conversationId.isNullOrBlank()) {
            // A conversation scope that cannot be resolved returns the bindings without saving
            // them, unlike the throwing scope lookups above.
            val scope = gateway.sessionStore.resolveConversationScope(linkType, conversationId) ?: return bindings
            gateway.pluginSelectionStore.updateSelection(
                scope = scope,
                pluginIds = bindings.pluginIds,
                source = FeatureSource.REFERENCED_COMMAND
            )
        }
        return bindings
    }
}
