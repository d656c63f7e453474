/*
 * Closed range of unsigned ints with step 1 that reads its start and end from the base type's
 * first and last. Empty ranges, where first exceeds last, contain nothing, all compare equal and
 * all hash to -1; EMPTY is one such range.
 */
package unnamed

import kotlin.ExperimentalStdlibApi
import kotlin.ExperimentalUnsignedTypes
import kotlin.SinceKotlin
import kotlin.WasExperimental
import kotlin.ranges.ClosedRange
import kotlin.ranges.OpenEndRange

@SinceKotlin("1.5")
@WasExperimental(ExperimentalUnsignedTypes::class)
public class UIntRange(
    start: UInt,
    endInclusive: UInt
) : vs8(start, endInclusive, 1), ClosedRange<UInt>, OpenEndRange<UInt> {
    override val start: UInt
        get() = first

    override val endInclusive: UInt
        get() = last

    @Deprecated(message = "Can throw an exception when it's impossible to represent the value with UInt type, for example, when the range includes MAX_VALUE. It's recommended to use 'endInclusive' property that doesn't throw.")
    @SinceKotlin("1.9")
    @WasExperimental(ExperimentalStdlibApi::class)
    override val endExclusive: UInt
        get() {
            // The exclusive end would be MAX_VALUE + 1, which wraps to 0, so this case fails
            // instead.
            if (last == UInt.MAX_VALUE) {
                error("Cannot return the exclusive upper bound of a range that includes MAX_VALUE.")
            }
            return last + 1u
        }

    override operator fun contains(value: UInt): Boolean = this.first <= value && value <= this.last

    override fun isEmpty(): Boolean = this.first > this.last

    override fun equals(other: Any?): Boolean =
        other is UIntRange && (this.isEmpty() && other.isEmpty() || this.first == other.first && this.last == other.last)

    override fun hashCode(): Int =
        if (isEmpty()) -1 else (31 * this.first.toInt() + this.last.toInt())

    override fun toString(): String = "$first..$last"

    companion object {
        val EMPTY = UIntRange(UInt.MAX_VALUE, 0u)
    }
}
