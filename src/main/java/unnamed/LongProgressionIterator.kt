/*
 * Yields longs from first stepping by step and stops once it returns last.
 */
package unnamed

import java.util.NoSuchElementException

/**
 * A simple Iterator of longs that steps through a arithmetic progression.
 *
 * @suppress
 */
internal class LongProgressionIterator(first: Long, last: Long,
                                       val step: Long) : LongIterator()
{
    private val finalElement = last

    /**
     * Empty when the step points away from last, for example first 5, last 1, step 1.
     */
    private var hasNext: Boolean =
        if (step > 0) first <= last
        else         first >= last

    /**
     * An empty range parks next on finalElement, so the first nextLong throws at once.
     */
    private var next = if (hasNext) first else finalElement

    override fun hasNext(): Boolean = hasNext

    override fun nextLong(): Long
    {
        val value = next
        // Tracing first 1, last 7, step 3: returns 1 and 4, then 7 clears hasNext, and a further
        // call throws.
        if (value == finalElement)
        {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
            return value
        }

        next += step
        return value
    }
}
