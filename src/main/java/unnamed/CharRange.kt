/*
 * A closed range of chars with step 1, whose bounds are the first and last values of
 * CharProgression. A range is empty when first is greater than last, and all empty ranges compare
 * equal and hash to -1.
 */
package unnamed

import kotlin.SinceKotlin
import kotlin.ranges.ClosedRange
import kotlin.ranges.OpenEndRange

/**
 * A range of values of type `Char`.
 */
public class CharRange(start: Char, endInclusive: Char) : CharProgression(start, endInclusive, 1), ClosedRange<Char>, OpenEndRange<Char> {

    override val start: Char get() = first

    override val endInclusive: Char get() = last

    override fun contains(value: Char): Boolean = first <= value && value <= last

    override fun isEmpty(): Boolean = first > last

    /**
     * Any two empty ranges are equal regardless of their bounds; for example 'b'..'a' equals
     * EMPTY.
     */
    override fun equals(other: Any?): Boolean =
        other is CharRange && (isEmpty() && other.isEmpty() || first == other.first && last == other.last)

    /**
     * For example, 'a'..'c' hashes to 31 * 97 + 99 = 3106.
     */
    override fun hashCode(): Int =
        if (isEmpty()) -1 else (31 * first.code + last.code)

    override fun toString(): String = "$first..$last"

    public companion object {
        /** An empty range of values of type Char. */
        public val EMPTY: CharRange = CharRange(1.toChar(), 0.toChar())
    }

    @Deprecated("Can throw an exception when it's impossible to represent the value with Char type, for example, when the range includes MAX_VALUE. It's recommended to use 'endInclusive' property that doesn't throw.")
    @SinceKotlin("1.9")
    override val endExclusive: Char
        get() {
            // The exclusive end is last + 1, which cannot be a Char when last is Char.MAX_VALUE.
            val lastCode = last.code
            if (lastCode == Char.MAX_VALUE.code) {
                throw IllegalStateException("Cannot return the exclusive upper bound of a range that includes MAX_VALUE.")
            }
            return lastCode.inc().toChar()
        }
}
