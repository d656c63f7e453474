/*
 * Half-open float range [start, endExclusive) with value equality, in which all empty ranges
 * compare equal.
 */
package unnamed

import kotlin.ranges.OpenEndRange

class FloatOpenEndRange(override val start: Float, override val endExclusive: Float) : OpenEndRange<Float> {

    private fun isOrdered(a: Float, b: Float) = a <= b


    fun includes(value: Float): Boolean = value >= this.start && value < this.endExclusive


    override fun contains(value: Float): Boolean = includes(value)


    override fun equals(other: Any?): Boolean =
        other is FloatOpenEndRange && (isEmpty() && other.isEmpty() || start == other.start && endExclusive == other.endExclusive)


    /**
     * Every empty range hashes to -1, which keeps hashCode consistent with equals.
     */
    override fun hashCode(): Int =
        if (isEmpty()) -1 else 31 * start.hashCode() + endExclusive.hashCode()


    /**
     * The check is a negated less-than, so a NaN bound also makes the range empty; for example,
     * start 2f and end 2f is empty.
     */
    override fun isEmpty(): Boolean = !(start < endExclusive)

    /**
     * Returns a string representation of this range.
     */
    override fun toString(): String = "$start..<$endExclusive"
}
