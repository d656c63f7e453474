/*
 * Queues values in insertion order keyed by keyOf. add rejects any key that is already queued or
 * already polled, and pollFirst moves the first key into the bounded history.
 */
package unnamed

import com.galnetra.work.aichat.track.FifoBoundedSet

/**
 * 按 key 去重的待处理队列。
 *
 * 已经取出过的 key 记录在容量有限、FIFO 淘汰的集合里，同一个 key 不会被重复加入或重复取出。
 */
class BoundedKeyedCache<T>(
    capacity: Int = 200,
    val keyOf: (T) -> String
) {
    val history = FifoBoundedSet<String>(capacity)
    val values = LinkedHashMap<String, T>()

    fun pollFirst(): T? {
        val k = peekFirst() ?: return null
        values.remove(keyOf(k))
        // The value has already left values before this check, so when null is returned it is no
        // longer queued either.
        return if (history.addIfAbsent(keyOf(k))) k else null
    }

    fun removeIf(keep: (T) -> Boolean) {
        values.entries.removeAll { keep(it.value).not() }
    }

    fun peekFirst(): T? = values.values.firstOrNull()

    fun hasEntries(): Boolean = peekFirst() != null

    fun add(value: T): Boolean {
        val key = keyOf(value)
        if (history.contains(key)) return false
        if (values.containsKey(key)) return false
        values[key] = value
        return true
    }
}
