/*
 * Lazily pairs each element of a source sequence with its zero-based position, with a fresh
 * counter for every iterator.
 */
package unnamed

class IndexedSequence<out T>(private val source: Sequence<T>) : Sequence<IndexedValue<T>> {
    override fun iterator(): Iterator<IndexedValue<T>> = object : Iterator<IndexedValue<T>> {
        val iterator = source.iterator()
        var index = 0
        override fun hasNext(): Boolean = iterator.hasNext()

        // checkIndexOverflow throws once the counter wraps negative after passing Int.MAX_VALUE.
        override fun next(): IndexedValue<T> = IndexedValue(checkIndexOverflow(index++), iterator.next())
    }
}
