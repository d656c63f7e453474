package com.galnetra.work.feature.selection

import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.model.AgentPluginBindings
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import java.util.concurrent.CancellationException

class LegacyPluginBindingMigration(
    private val read: (String) -> Set<String>,
    private val write: (String, Set<String>) -> Unit,
) {
    @Synchronized
    fun isBound(
        key: String,
        id: String,
    ): Boolean = read(key).contains(id)

    suspend fun migrate(
        scope: String,
        conversationId: String,
        initial: AgentPluginBindings,
        assertCurrent: () -> Unit,
        readLegacy: suspend () -> List<String>,
        enable: suspend (String) -> AgentPluginBindings,
        onFailure: (Exception) -> Unit,
    ): AgentPluginBindings {
        assertCurrent()
        if (initial.pluginBindingVersion != 2 || isBound("conversations:$scope", conversationId)) {
            return initial
        }

        val legacyPluginIds = readLegacy().toList()
        assertCurrent()
        var current = initial
        var completed = true
        legacyPluginIds.forEach { pluginId ->
            assertCurrent()
            // Plugins recorded for this scope are skipped, so a retry after a partial failure only
            // enables the rest.
            if (isBound("plugins:$scope", pluginId)) return@forEach
            try {
                if (!current.pluginIds.contains(pluginId)) {
                    val updated = enable(pluginId)
                    assertCurrent()
                    val updatedRevision = updated.revision
                    val updatedVersion = updated.pluginBindingVersion
                    check(updated.agentId == initial.agentId && updatedVersion != null) {
                        "Plugin migration was not confirmed"
                    }
                    check(updatedVersion == 2 && updatedRevision != null && pluginId in updated.pluginIds) {
                        "Plugin migration was not confirmed"
                    }
                    // The revision must not go backwards; a null current revision counts as 0.
                    check(updatedRevision >= (current.revision ?: 0L)) {
                        "Plugin migration was not confirmed"
                    }
                    current = updated
                }
                // Plugins already present in the bindings are recorded without calling enable.
                addPlugin(scope, pluginId)
            } catch (exception: Exception) {
                // Cancellation is rethrown instead of reported, so it leaves migrate and the
                // conversation is never marked as migrated.
                if (exception is CancellationException) throw exception
                assertCurrent()
                onFailure(exception)
                completed = false
            }
        }
        assertCurrent()
        // The conversation is only marked as migrated when every plugin went through.
        if (completed) addToSet("conversations:$scope", conversationId)
        return current
    }

    /**
     * Moves the conversation-level (legacy) plugin ids [remotePluginIds] to [agentId]'s own bindings
     * on [rcSdkManager]: each id not yet moved for this agent and link is enabled and recorded, so
     * it moves once. Returns the agent's plugin ids after the last change, or [remotePluginIds]
     * when nothing had to move. A failed enable throws and leaves the rest for the next call.
     */
    suspend fun migratePluginIds(
        linkType: RcLinkType,
        agentId: String,
        rcSdkManager: RemoteControlManager,
        remotePluginIds: List<String>,
    ): List<String> {
        val scope = "agent:${linkType.name}:$agentId"
        var current = remotePluginIds
        remotePluginIds.filterNot { isBound("plugins:$scope", it) }.forEach { pluginId ->
            current = rcSdkManager.setPluginBinding(agentId, pluginId, true, null).getOrThrow().pluginIds
            addPlugin(scope, pluginId)
        }
        return current
    }

    fun addPlugin(
        scope: String,
        pluginId: String,
    ) {
        addToSet("plugins:$scope", pluginId)
    }

    @Synchronized
    private fun addToSet(
        key: String,
        id: String,
    ) {
        // This read-modify-write holds the same per-instance lock as isBound, so concurrent adds
        // on this instance are not lost.
        write(key, read(key) + id)
    }
}
