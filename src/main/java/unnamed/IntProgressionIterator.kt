/*
 * Walks from first toward last by step. Iteration ends only when next equals last, so last must be
 * reachable from first by whole steps.
 */
package unnamed

import java.util.NoSuchElementException

internal class IntProgressionIterator(first: Int, last: Int, val step: Int) : IntIterator() {

    private val last: Int = last

    private var hasRemaining: Boolean = if (step > 0) first <= last else first >= last

    private var next = if (hasRemaining) first else this.last

    override fun hasNext(): Boolean = hasRemaining

    override fun nextInt(): Int {
        val value = next
        // At last, the iterator clears hasRemaining instead of stepping, so next never goes past
        // last; e.g. 1, 7, 3 yields 1, 4, 7.
        if (value == last) {
            if (!hasRemaining) throw NoSuchElementException()
            hasRemaining = false
        }
        else {
            next += step
        }
        return value
    }
}
