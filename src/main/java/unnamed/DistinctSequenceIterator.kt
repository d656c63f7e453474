package unnamed

/**
 * Hands out the elements of [source] whose key [keySelector] has not given before.
 */
internal class DistinctSequenceIterator<T, K>(
    private val source: Iterator<T>,
    private val keySelector: (T) -> K,
) : AbstractIterator<T>() {
    private val seen = HashSet<K>()

    override fun computeNext() {
        while (source.hasNext()) {
            val next = source.next()
            if (seen.add(keySelector(next))) {
                setNext(next)
                return
            }
        }
        done()
    }
}
