/*
 * Keeps, per cache key, an observable state flow and a version counter, with every public method
 * synchronized on the store. An update is accepted only when its generation equals the entry's
 * current version, so incrementing the version makes snapshots stamped earlier fail. Removing an
 * entry discards both its version and its flow, and the next access recreates them at zero.
 */
package unnamed

import com.galnetra.work.feature.FeatureSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FeatureStateStore {
    class Entry(val key: FeatureCacheKey) {
        var version: Long = 0L

        /**
         * The empty state has generation 0, which matches a fresh version of 0.
         */
        val state: MutableStateFlow<ResourceState<Any?>> = // erased storage
            MutableStateFlow(createEmptySnapshot())

        companion object {
            private fun createEmptySnapshot(): ResourceState<Any?> = // erased storage
                ResourceState(
                    value = null,
                    source = null,
                    updatedAt = 0L,
                    loading = false,
                    error = null,
                    generation = 0L,
                )
        }
    }

    /**
     * Keyed by the cacheKey string, so keys with equal cacheKey share one entry.
     */
    private val entries = mutableMapOf<String, Entry>()

    private fun getOrCreateEntry(key: FeatureCacheKey): Entry =
        entries.getOrPut(key.cacheKey) { Entry(key) }

    @Synchronized
    fun removeByAccountKey(accountKey: String) {
        entries.entries.removeAll { (_, entry) ->
            entry.key.accountKey == accountKey
        }
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }

    /**
     * Creates the entry as a side effect if absent.
     */
    @Synchronized
    fun getVersion(key: FeatureCacheKey): Long =
        getOrCreateEntry(key).version

    @Synchronized
    fun incrementVersion(key: FeatureCacheKey): Long {
        val entry = getOrCreateEntry(key)
        entry.version += 1L
        return entry.version
    }

    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun <T> observe(key: FeatureCacheKey): StateFlow<ResourceState<T>> =
        getOrCreateEntry(key).state.asStateFlow() as StateFlow<ResourceState<T>>

    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun <T> update(key: FeatureCacheKey, snapshot: ResourceState<T>): Boolean {
        val entry = getOrCreateEntry(key)
        // Drops snapshots from any generation other than the current version.
        if (snapshot.generation != entry.version) return false

        val current = entry.state.value
        // A missing source ranks lowest. At equal generation, a priority-1 snapshot cannot replace
        // a priority-2 state, but after an increment any priority wins.
        val currentPriority = current.source?.priority ?: Int.MIN_VALUE
        val snapshotPriority = snapshot.source?.priority ?: Int.MIN_VALUE

        if (current.generation == snapshot.generation && snapshotPriority < currentPriority) {
            return false
        }

        entry.state.value = snapshot as ResourceState<Any?>

        return true
    }

    @Synchronized
    fun remove(key: FeatureCacheKey) {
        entries.remove(key.cacheKey)
    }

    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun <T> snapshotOrNull(key: FeatureCacheKey): ResourceState<T>? {
        // Unlike observe, this never creates an entry.
        val entry = entries[key.cacheKey] ?: return null
        return entry.state.value as ResourceState<T>
    }

    /**
     * Throws IllegalStateException when the key has no entry.
     */
    @Synchronized
    fun <T> require(key: FeatureCacheKey): ResourceState<T> =
        checkNotNull(snapshotOrNull(key)) { "No state for key=${key.cacheKey}" }
}
