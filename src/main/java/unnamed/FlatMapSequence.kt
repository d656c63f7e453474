/*
 * Lazily flattens a sequence. Each source item goes through transformer, the result becomes an
 * inner iterator, and the inner iterators' elements are yielded in order, with empty inner
 * iterators skipped. A three-state flag keeps repeated hasNext calls from advancing the source,
 * and next resets the flag so the following hasNext checks again.
 */
package unnamed

class FlatMapSequence<T, R, E>(
    private val sequence: Sequence<T>,
    private val transformer: (T) -> R,
    private val iterator: (R) -> Iterator<E>,
) : Sequence<E> {
    override fun iterator(): Iterator<E> = object : Iterator<E> {
        private val sourceIterator = sequence.iterator()
        private var currentIterator: Iterator<E>? = null
        private var state = States.NOT_READY

        // Reuses the current inner iterator if it has elements left, otherwise pulls source items
        // until one yields a non-empty iterator. On exhaustion it marks DONE, so later calls
        // return false without touching the source.
        private fun ensureNext(): Boolean {
            if (currentIterator?.hasNext() == true) {
                state = States.READY
                return true
            }
            while (sourceIterator.hasNext()) {
                val item = sourceIterator.next()
                val nestedIterator = iterator(transformer(item))
                if (nestedIterator.hasNext()) {
                    currentIterator = nestedIterator
                    state = States.READY
                    return true
                }
            }
            state = States.DONE
            currentIterator = null
            return false
        }

        override fun hasNext(): Boolean = when (state) {
            States.READY -> true
            States.DONE -> false
            else -> ensureNext()
        }

        override fun next(): E {
            if (state == States.DONE) throw NoSuchElementException()
            if (state == States.NOT_READY && !ensureNext()) throw NoSuchElementException()
            // Back to NOT_READY so the next hasNext rechecks the current inner iterator before
            // pulling more source items.
            state = States.NOT_READY
            return currentIterator!!.next()
        }
    }

    private object States {
        const val NOT_READY: Int = 0
        const val READY: Int = 1
        const val DONE: Int = 2
    }
}
