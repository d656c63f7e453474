package unnamed

import java.util.Collections

/**
 * Small map helpers for event parameters.
 */
object MapUtils2 {
    /** A new, empty, insertion-ordered mutable map. */
    @JvmStatic
    fun <V> createMap(): MutableMap<String, V> = LinkedHashMap()

    /** A read-only copy of [map]; later changes to [map] do not show through. */
    @JvmStatic
    fun <K, V> immutableCopy(map: Map<K, V>): Map<K, V> = Collections.unmodifiableMap(LinkedHashMap(map))

    @JvmStatic
    fun <K, V> of(vararg pairs: Pair<K, V>): Map<K, V> = immutableCopy(linkedMapOf(*pairs))
}
