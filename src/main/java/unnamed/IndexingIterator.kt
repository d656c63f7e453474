/*
 * Wraps an iterator and pairs each element with a zero-based position from `next()`, throwing once
 * the counter wraps past `Int.MAX_VALUE`.
 */
package unnamed

internal class IndexingIterator<out T>(
    private val iterator: Iterator<T>
) : Iterator<IndexedValue<T>> {
    private var index = 0
    override fun hasNext() = iterator.hasNext()
    override fun next(): IndexedValue<T> {
        val currentIndex = index++
        if (currentIndex < 0) throw ArithmeticException("Index overflow has happened.")
        return IndexedValue(currentIndex, iterator.next())
    }
}
