package com.galnetra.work.feature.selection

import com.alibaba.fastjson.JSON
import com.galnetra.work.feature.FeatureSource
import com.galnetra.work.feature.cache.FeatureCacheStore
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import unnamed.FeatureCacheEntry
import unnamed.FeatureCacheKey
import unnamed.FeatureStateStore
import unnamed.ResourceState

/**
 * The plugins the user picked for an agent or a conversation while the link is disconnected,
 * kept per selection scope in the feature state and written through to the feature cache.
 */
class PluginSelectionStore(
    private val stateStore: FeatureStateStore,
    private val cacheStore: FeatureCacheStore,
) {
    /** The stored selection of [scope], or null when nothing was picked there. */
    fun readPluginIds(scope: FeatureCacheKey): List<String>? =
        stateStore.snapshotOrNull<List<String>>(scope)?.value

    fun observeSelectedPluginIds(
        linkType: RcLinkType,
        agentId: String,
        scope: FeatureCacheKey?,
    ): Flow<List<String>> {
        if (scope == null) return flowOf(emptyList())
        return stateStore.observe<List<String>>(scope).map { it.value.orEmpty() }
    }

    /** A stored selection and where it came from. */
    class Selection(val value: List<String>, val source: FeatureSource?)

    /** The selections of [scope] as they are stored; nothing is emitted while the scope has none. */
    fun observeSelection(scope: FeatureCacheKey): Flow<Selection> =
        stateStore.observe<List<String>>(scope).mapNotNull { state -> state.value?.let { Selection(it, state.source) } }

    /**
     * Fills an empty [scope]: with the selection saved in the cache when there is one, else with
     * [defaultIds]. A selection already loaded is kept.
     */
    suspend fun seedSelection(scope: FeatureCacheKey, defaultIds: List<String>) {
        if (readPluginIds(scope) != null) return
        val cached = cacheStore.read(scope, schemaVersion = 1)?.let { entry ->
            runCatching { JSON.parseArray(entry.payload.toString(Charsets.UTF_8), String::class.java) }.getOrNull()
        }
        if (cached != null) {
            updateSelection(scope, cached, FeatureSource.CACHE)
        } else {
            updateSelection(scope, defaultIds, FeatureSource.AGENT_DEFAULT)
        }
    }

    /** The draft of an agent (before its conversation exists) is seeded like a selection. */
    suspend fun seedDraft(scope: FeatureCacheKey, defaultIds: List<String>) = seedSelection(scope, defaultIds)

    /** Stores [pluginIds] (blank and repeated ids dropped) as the selection of [scope] and returns them. */
    suspend fun updateSelection(
        scope: FeatureCacheKey,
        pluginIds: List<String>,
        source: FeatureSource,
    ): List<String> {
        val ids = pluginIds.filter { it.isNotBlank() }.distinct()
        val version = stateStore.incrementVersion(scope)
        stateStore.update(scope, ResourceState(ids, source, System.currentTimeMillis(), false, null, version))
        if (source.diskWritable) {
            val now = System.currentTimeMillis()
            cacheStore.write(
                scope,
                FeatureCacheEntry(
                    schemaVersion = 1,
                    source = source,
                    payload = JSON.toJSONString(ids).toByteArray(Charsets.UTF_8),
                    savedAt = now,
                    lastAccessedAt = now,
                ),
            )
        }
        return ids
    }

    suspend fun overwriteSelection(scope: FeatureCacheKey, pluginIds: List<String>): List<String> =
        updateSelection(scope, pluginIds, FeatureSource.USER_SELECTION)

    /**
     * The selection a new conversation starts with: its own when it has one, else the agent's,
     * else [originalIds]; it is recorded for the conversation.
     */
    suspend fun selectPlugins(
        compositeAgentId: FeatureCacheKey,
        compositeConversationId: FeatureCacheKey,
        originalIds: List<String>,
    ): List<String> {
        readPluginIds(compositeConversationId)?.let { return it }
        val ids = readPluginIds(compositeAgentId) ?: originalIds
        return updateSelection(compositeConversationId, ids, FeatureSource.USER_SELECTION)
    }

    /** The [referenced] ids the stored selection of [scope] keeps; all of them without a selection. */
    fun resolveSelectedPluginIds(scope: FeatureCacheKey, referenced: List<String>): List<String> {
        val selected = readPluginIds(scope) ?: return referenced
        return referenced.filter { it in selected }
    }

    companion object {
        /** The selection followed by the required ids it lacks. */
        fun mergeWithRequired(selected: List<String>, required: List<String>): List<String> =
            (selected + required).filter { it.isNotBlank() }.distinct()

        fun mergeRequired(selected: List<String>, required: List<String>): List<String> =
            mergeWithRequired(selected, required)

        /**
         * The ids of [current] the agent of [agentId] in [catalog] offers (its plugins and required
         * plugins); [current] unchanged when the agent is not in the catalog or lists none.
         */
        fun resolveDisplay(current: List<String>, catalog: List<AgentVO>, agentId: String): List<String> {
            val agent = catalog.firstOrNull { it.id == agentId } ?: return current
            val offered = agent.pluginIds.orEmpty() + agent.requiredPluginIds.orEmpty()
            if (offered.isEmpty()) return current
            return current.filter { it in offered }
        }

        /**
         * A selection kept from before per-agent selections (a draft or a conversation): the ids
         * the agent of [agentId] still offers, followed by its required ids.
         */
        fun mergeLegacySelection(legacyIds: List<String>, plugins: List<AgentVO>, agentId: String): List<String> =
            mergeWithRequired(
                resolveDisplay(legacyIds, plugins, agentId),
                plugins.firstOrNull { it.id == agentId }?.requiredPluginIds.orEmpty(),
            )
    }
}
