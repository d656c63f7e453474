/*
 * Closed Int range with step 1, built on IntProgression, with first and last exposed as start and
 * endInclusive. A range is empty when start exceeds endInclusive, and all empty ranges compare
 * equal and hash to -1.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.ExperimentalStdlibApi
import kotlin.SinceKotlin
import kotlin.WasExperimental

/**
 * A range of values.
 */
public class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1), ClosedRange<Int>, OpenEndRange<Int> {

    override val start: Int get() = first

    override val endInclusive: Int get() = last

    @Deprecated("Can throw an exception when it's impossible to represent the value with Int type, for example, when the range includes MAX_VALUE. It's recommended to use 'endInclusive' property that doesn't throw.")
    @SinceKotlin("1.9")
    @WasExperimental(ExperimentalStdlibApi::class)
    override val endExclusive: Int
        get() {
            // Adding one to Int.MAX_VALUE would wrap to Int.MIN_VALUE, so that case throws
            // instead.
            if (endInclusive == Int.MAX_VALUE) {
                throw IllegalStateException("Cannot return the exclusive upper bound of a range that includes MAX_VALUE.")
            }
            return endInclusive + 1
        }

    override fun contains(value: Int): Boolean = value in start..endInclusive

    override fun isEmpty(): Boolean = start > endInclusive

    /**
     * Example: IntRange(5, 2) equals IntRange(1, 0) because both are empty, while non-empty ranges
     * must match on both bounds.
     */
    override fun equals(other: Any?): Boolean =
        other is IntRange && (isEmpty() && other.isEmpty() || start == other.start && endInclusive == other.endInclusive)

    override fun hashCode(): Int =
        if (isEmpty()) -1 else (31 * start + endInclusive)

    override fun toString(): String = "$start..$endInclusive"


    /**
     * EMPTY uses 1..0, where start already exceeds endInclusive.
     */
    companion object {
        /** An empty range of values of type Int. */
        public val EMPTY: IntRange = IntRange(1, 0)
    }
}
