package unnamed

import java.util.Collections

/** Map helpers of the speech chain's tracking. */
object MapUtils {
    /** A read-only map holding only [pair]. */
    fun <K, V> singletonMap(pair: Pair<K, V>): Map<K, V> = Collections.singletonMap(pair.first, pair.second)
}
