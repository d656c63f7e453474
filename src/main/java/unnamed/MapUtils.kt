package unnamed

import java.util.Collections

/** Map helpers for tracking and event parameters. */
object MapUtils {
    /** A read-only map holding only [pair]. */
    fun <K, V> singletonMap(pair: Pair<K, V>): Map<K, V> = Collections.singletonMap(pair.first, pair.second)

    /** A new, empty, insertion-ordered mutable map. */
    @JvmStatic
    fun <V> createMap(): MutableMap<String, V> = LinkedHashMap()

    /** A read-only copy of [map]; later changes to [map] do not show through. */
    @JvmStatic
    fun <K, V> immutableCopy(map: Map<K, V>): Map<K, V> = Collections.unmodifiableMap(LinkedHashMap(map))

    @JvmStatic
    fun <K, V> of(vararg pairs: Pair<K, V>): Map<K, V> = immutableCopy(linkedMapOf(*pairs))
}
