/*
 * A sequence that pairs elements of two sequences by position and maps each pair through
 * transform, stopping when the shorter one ends.
 */
package unnamed

internal class ZipTransformSequence<T1,T2,V>(
    private val sequence1: Sequence<T1>,
    private val sequence2: Sequence<T2>,
    private val transform: (T1,T2)->V
): Sequence<V> {
    /**
     * Each iterator() call opens fresh iterators on both sources, so the result can be iterated
     * again only if they can.
     */
    override fun iterator(): Iterator<V> = object : Iterator<V> {
        val firstIterator = sequence1.iterator()
        val secondIterator = sequence2.iterator()
        override fun hasNext(): Boolean {
            return firstIterator.hasNext() && secondIterator.hasNext()
        }

        override fun next(): V {
            // Calling next without a true hasNext lets the exhausted source throw.
            return transform(firstIterator.next(),secondIterator.next())
        }

    }
}
