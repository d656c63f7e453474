package unnamed

import java.util.Collections
import java.util.LinkedHashSet

/**
 * Thread-safe key registry.
 *
 * Note that it is stored as a set of unique keys. Use only [addKey] and [containsKey] to edit/get
 * contents.
 */
object KeyRegistry {
    /**
     * The set is synchronized and keeps insertion order; duplicates are stored once.
     */
    private val keys: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    fun addKey(key: String) {
        // Empty keys are never stored, so `containsKey("")` is false without a lookup.
        if (key.isNotEmpty()) {
            keys.add(key)
        }
    }

    fun containsKey(key: String): Boolean {
        return key.isNotEmpty() && keys.contains(key)
    }
}
