/*
 * Keeps at most one pending suspendable refresh action per cache key string and later runs them,
 * dropping each entry whose action returns true. Registration, removal and lookup share one plain
 * lock, while refreshAll also holds a coroutine mutex so only one run proceeds at a time. Every
 * registration takes a fresh token from a counter, so a run can tell whether an entry was replaced
 * while it waited or while its action ran.
 */
package com.galnetra.work.feature.coordinator

import com.galnetra.work.feature.FeatureKind
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.FeatureCacheKey

class PendingFeatureRefreshRegistry {
    private val lock = Any()
    private val refreshMutex = Mutex()
    private val entries = linkedMapOf<String, Entry>()
    /**
     * Incremented on every register, so each entry in this registry gets a distinct token.
     */
    private var tokenCounter = 0L

    private class Entry(
        val key: FeatureCacheKey,
        val token: Long,
        val action: suspend () -> Boolean,
    )

    fun register(
        key: FeatureCacheKey,
        action: suspend () -> Boolean,
    ) {
        synchronized(lock) {
            tokenCounter += 1L
            // Registering an existing cacheKey replaces the earlier entry and token, but a linked
            // map keeps the key's original position, so run order follows first registration.
            entries[key.cacheKey] = Entry(
                key = key,
                token = tokenCounter,
                action = action,
            )
        }
    }

    fun unregister(key: FeatureCacheKey) {
        synchronized(lock) {
            entries.remove(key.cacheKey)
        }
    }

    fun contains(key: FeatureCacheKey): Boolean = synchronized(lock) {
        entries.containsKey(key.cacheKey)
    }

    fun removeForAccount(accountKey: String) {
        synchronized(lock) {
            // Matches on the account key carried inside each entry, not on the map key.
            entries.entries.removeAll { (_, entry) -> entry.key.accountKey == accountKey }
        }
    }

    /** Drops the pending refreshes of [features] on [linkType]'s scopes. */
    fun cancelFeatures(features: Collection<FeatureKind>, linkType: RcLinkType) {
        synchronized(lock) {
            entries.entries.removeAll { (_, entry) ->
                entry.key.feature in features && entry.key.linkType.name == linkType.name
            }
        }
    }

    fun clear() {
        synchronized(lock) {
            entries.clear()
        }
    }

    /** [linkType] limits the run to that link's scopes; null runs every entry. */
    suspend fun refreshAll(linkType: RcLinkType? = null) {
        refreshMutex.withLock {
            // The filtered copy is taken under the lock so actions run without holding it and may
            // register or unregister entries freely.
            val snapshot = synchronized(lock) {
                entries.values.filter { linkType == null || it.key.linkType.name == linkType.name }
            }
            snapshot.forEach { entry ->
                if (synchronized(lock) { entries[entry.key.cacheKey]?.token == entry.token } && entry.action()) {
                    synchronized(lock) {
                        // Only drop the entry if it was not re-registered while the action ran.
                        val current = entries[entry.key.cacheKey]
                        if (current != null && current.token == entry.token) {
                            entries.remove(entry.key.cacheKey)
                        }
                    }
                }
            }
        }
    }
}
