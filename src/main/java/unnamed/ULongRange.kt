/*
 * Closed range of ULong values with step 1, built on the first and last of ULongProgression. A
 * range is empty when first > last. All empty ranges are equal to each other and hash to -1,
 * whatever their bounds.
 */
package unnamed

@SinceKotlin(version = "1.5")
public class ULongRange(start: ULong, endInclusive: ULong) : ULongProgression(start, endInclusive, 1uL), ClosedRange<ULong>, OpenEndRange<ULong> {
    /**
     * Plain bound comparison, so an empty range contains no value.
     */
    public override operator fun contains(value: ULong): Boolean = first <= value && value <= last

    public override val start: ULong get() = first.toULong()

    public override val endInclusive: ULong get() = last.toULong()

    @Deprecated("Can throw an exception when it's impossible to represent the value with ULong type, for example, when the range includes MAX_VALUE. It's recommended to use 'endInclusive' property that doesn't throw.")
    @SinceKotlin("1.9")
    public override val endExclusive: ULong
        get() {
            // last + 1 would wrap to 0 at MAX_VALUE, so that case throws instead.
            if (last == ULong.MAX_VALUE) error("Cannot return the exclusive upper bound of a range that includes MAX_VALUE.")
            return last + 1u
        }

    override fun isEmpty(): Boolean = first > last

    override fun equals(other: Any?): Boolean =
        other is ULongRange && (isEmpty() && other.isEmpty() ||
                first == other.first && last == other.last)

    override fun hashCode(): Int =
        if (isEmpty()) -1 else (31 * (first xor (first shr 32)).toInt() + (last xor (last shr 32)).toInt())

    override fun toString(): String = "$first..$last"

    public companion object {
        /** An empty range of values of type ULong. */
        public val EMPTY: ULongRange = ULongRange(ULong.MAX_VALUE, ULong.MIN_VALUE)
    }
}
