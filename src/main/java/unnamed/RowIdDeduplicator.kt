/*
 * tryMarkSeen returns true only for an id not yet remembered; a set answers lookups while a queue
 * keeps insertion order, so the oldest ids are evicted first.
 */
package unnamed

import java.util.concurrent.ConcurrentLinkedQueue

// 按行 id 去重，最多记住最近 500 个 id。
object RowIdDeduplicator {
    private const val MAX_ENTRIES = 500

    private val seenIds: MutableSet<String> =
        java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    private val insertionOrder: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()

    fun tryMarkSeen(rowId: String): Boolean {
        if (seenIds.contains(rowId)) return false
        // If add returns false, another caller inserted the id first, so only one caller gets
        // true.
        if (seenIds.add(rowId)) {
            insertionOrder.add(rowId)
            while (seenIds.size > MAX_ENTRIES) {
                val oldest = insertionOrder.poll()
                if (oldest != null) seenIds.remove(oldest)
            }
            return true
        }
        return false
    }

    fun clear() {
        seenIds.clear()
        insertionOrder.clear()
    }
}
