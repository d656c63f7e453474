/*
 * Counts how many elements of a Grouping fall under each key and returns a map in first-seen key
 * order. Counting uses mutable IntRef boxes, which are then swapped in place for plain Int values.
 */
package unnamed

import kotlin.SinceKotlin
import kotlin.collections.Grouping
import kotlin.PublishedApi
import kotlin.jvm.internal.Ref

@SinceKotlin("1.1")
public fun <T, K> Grouping<T, K>.eachCount(): Map<K, Int> {
    val counts = LinkedHashMap<K, Ref.IntRef>()
    val iterator = sourceIterator()
    while (iterator.hasNext()) {
        val key = keyOf(iterator.next())
        var counter = counts[key]
        // A fresh counter is created only the first time a key appears. Later hits reuse the
        // stored box, so the sequence a, b, a yields a=2 and b=1.
        if (counter == null && !counts.containsKey(key)) {
            counter = Ref.IntRef()
        }
        val ref = counter!!
        ref.element++
        counts[key] = ref
    }
    // This works because counts is a LinkedHashMap, which is mutable. The returned map is that
    // same object, now holding Int values.
    return counts.mapEntryValues { it.value.element }
}

// Replaces every value in place; the receiver must be a mutable map.
@PublishedApi
internal inline fun <K, V, R> Map<K, V>.mapEntryValues(f: (Map.Entry<K, V>) -> R): Map<K, R> {
    for (entry in entries) {
        @Suppress("UNCHECKED_CAST")
        (entry as MutableMap.MutableEntry<K, R>).setValue(f(entry))
    }
    @Suppress("UNCHECKED_CAST")
    return this as MutableMap<K, R>
}
