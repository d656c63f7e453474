/*
 * Walks unsigned longs from first to last by step, and reaching last ends the iteration.
 */
package unnamed

import kotlin.SinceKotlin

@SinceKotlin("1.3")
public class ULongRangeIterator(first: ULong, last: ULong, step: Long) : Iterator<ULong> {
    private val finalElement: ULong = last
    private var hasNext: Boolean = if (step > 0) first <= last else first >= last
    /**
     * A negative step becomes a huge unsigned value, so adding it wraps around and counts down;
     * for example, -2 subtracts 2.
     */
    private val step: ULong = step.toULong()
    private var next = if (hasNext) first else finalElement

    override fun hasNext(): Boolean = hasNext

    override fun next(): ULong {
        val value = next
        if (value == finalElement) {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        }
        else {
            next += step
        }
        return value
    }
}
