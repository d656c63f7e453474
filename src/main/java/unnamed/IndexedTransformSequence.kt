/*
 * Maps a sequence lazily by passing each element's zero-based position to the transformer along
 * with the element. Each iterator keeps its own counter.
 */
package unnamed

internal class IndexedTransformSequence<T, R>(
    private val sequence: Sequence<T>,
    private val transformer: (Int, T) -> R
) : Sequence<R> {

    override fun iterator(): Iterator<R> = object : Iterator<R> {
        private val iterator: Iterator<T> = sequence.iterator()
        private var i: Int = 0

        override fun hasNext(): Boolean = iterator.hasNext()

        override fun next(): R {
            // If the post-increment wraps negative, more than Int.MAX_VALUE elements have been
            // read.
            val index = i++
            if (index < 0) CollectionUtils2.throwIndexOverflow()
            return transformer(index, iterator.next())
        }
    }
}
