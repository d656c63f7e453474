/*
 * Iterates an unsigned progression, stopping once the value equal to last has been returned.
 */
package unnamed

import kotlin.SinceKotlin

@SinceKotlin("1.3")
class UIntProgressionIterator(
        first: UInt,
        last: UInt,
        step: Int
) : Iterator<UInt> {
    private val finalElement = last
    private var hasNext: Boolean = if (step > 0) first <= last else first >= last
    private val step = step.toUInt()
    private var next = if (hasNext) first else finalElement

    override fun hasNext(): Boolean = hasNext

    override fun next(): UInt {
        val value = next
        if (value == finalElement) {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        } else {
            // A negative step becomes a large UInt, so the add wraps and counts down: step -1 adds
            // 0xFFFFFFFF, taking 5 to 4.
            next += step
        }
        return value
    }
}
