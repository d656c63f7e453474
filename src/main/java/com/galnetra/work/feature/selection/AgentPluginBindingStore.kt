/*
 * Holds agent plugin bindings per cache key in a FeatureStateStore, backed by a persistent
 * FeatureCacheStore. restore fills an empty in-memory state from the cache, and execute runs a
 * remote request and then stores and persists its result. Both take the same per-key mutex from
 * mutexFor, so a restore and an execute for one key never interleave. Every stored value first
 * gets a new version from the state store.
 */
package com.galnetra.work.feature.selection

import com.galnetra.work.feature.FeatureSource
import com.galnetra.work.feature.cache.FeatureCacheStore
import com.galnetra.work.sdk.aichat.remote.model.AgentPluginBindingWire
import com.galnetra.work.sdk.aichat.remote.model.AgentPluginBindings
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandData
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.alibaba.fastjson.JSON
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.FeatureCacheEntry
import unnamed.FeatureCacheKey
import unnamed.FeatureStateStore
import unnamed.ResourceState

class AgentPluginBindingStore(
    private val stateStore: FeatureStateStore,
    private val cacheStore: FeatureCacheStore,
) {
    /**
     * One mutex per cacheKey string, created on first use and never removed; the map itself is the
     * monitor guarding access.
     */
    private val mutexes = mutableMapOf<String, Mutex>()

    fun observe(key: FeatureCacheKey): StateFlow<ResourceState<AgentPluginBindings>> = stateStore.observe(key)

    fun findBindings(key: FeatureCacheKey): AgentPluginBindings? =
        stateStore.snapshotOrNull<AgentPluginBindings>(key)?.value

    fun storeBindings(
        key: FeatureCacheKey,
        value: AgentPluginBindings,
        source: FeatureSource,
    ) {
        // The version is taken before the state is written, and the timestamp is the wall-clock
        // time of this store call.
        val version = stateStore.incrementVersion(key)
        stateStore.update(
            key,
            ResourceState(value, source, System.currentTimeMillis(), false, null, version),
        )
    }

    suspend fun restore(
        key: FeatureCacheKey,
        agentId: String,
    ) {
        mutexFor(key).withLock {
            // An in-memory value always wins; the cache only fills an empty state.
            if (findBindings(key) != null) {
                return
            }
            // A missing entry, or none under schema version 1, ends restore without change.
            val cached = cacheStore.read(key, schemaVersion = 1) ?: return
            // The cached payload is bindings JSON as written by execute, wrapped in a synthetic
            // successful response so the same parser handles it; any parse failure or null result
            // ends restore silently.
            val bindings = runCatching {
                AgentPluginBindingWire.parse(
                    response = RemoteCommandResponse().apply {
                        success = true
                        data = RemoteCommandData().apply {
                            result = JSON.parse(cached.payload.toString(Charsets.UTF_8))
                        }
                    },
                    agentId = agentId,
                    v2 = true,
                )
            }.getOrNull() ?: return
            // Cached bindings with any blank plugin id are not restored.
            if (bindings.agentId != agentId ||
                bindings.pluginBindingVersion != 2 ||
                bindings.pluginIds.any { it.isBlank() }
            ) {
                return
            }
            // Restored values are marked as coming from the cache rather than a command.
            storeBindings(key, bindings, FeatureSource.CACHE)
        }
    }

    suspend fun execute(
        key: FeatureCacheKey,
        assertCurrent: () -> Unit,
        request: suspend () -> AgentPluginBindings?,
    ): AgentPluginBindings? {
        return mutexFor(key).withLock {
            // Checked before and after the request, so a result that arrives once the caller is no
            // longer current is never stored; whatever assertCurrent throws propagates.
            assertCurrent()
            val bindings = request()
            assertCurrent()
            // Null results and bindings of any other binding version are returned to the caller
            // without being stored or persisted.
            if (bindings != null && bindings.pluginBindingVersion == 2) {
                val current = findBindings(key)
                val revision = bindings.revision
                val currentRevision = current?.revision
                // For example, revision 4 arriving while revision 5 is held throws, while an equal
                // revision, or a missing revision on either side, overwrites.
                if (revision != null &&
                    currentRevision != null &&
                    revision < currentRevision
                ) {
                    throw IllegalStateException("Stale Plugin binding revision")
                }
                storeBindings(key, bindings, FeatureSource.COMMAND)
                val timestamp = System.currentTimeMillis()
                // Persisted under schema version 1, the version restore reads back.
                cacheStore.write(
                    key,
                    FeatureCacheEntry(
                        schemaVersion = 1,
                        source = FeatureSource.COMMAND,
                        payload = JSON.toJSONString(bindings).toByteArray(Charsets.UTF_8),
                        savedAt = timestamp,
                        lastAccessedAt = timestamp,
                    ),
                )
            }
            bindings
        }
    }

    /**
     * Public, so callers can take the same per-key lock that restore and execute use.
     */
    fun mutexFor(key: FeatureCacheKey): Mutex = synchronized(mutexes) {
        mutexes.getOrPut(key.cacheKey) { Mutex() }
    }
}
