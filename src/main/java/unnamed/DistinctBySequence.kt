/*
 * A lazy sequence wrapper: each iterator() call builds a new DistinctSequenceIterator from a fresh
 * source iterator and the keySelector, so the wrapper can be iterated more than once.
 */
package unnamed

internal class DistinctBySequence<T, K>(
    private val source: Sequence<T>,
    private val keySelector: (T) -> K,
) : Sequence<T> {
    override fun iterator(): Iterator<T> = DistinctSequenceIterator(source.iterator(), keySelector)
}
