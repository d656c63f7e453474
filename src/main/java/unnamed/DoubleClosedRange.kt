package unnamed

/** A closed range of `Double` values (both bounds included). */
class DoubleClosedRange(override val start: Double, override val endInclusive: Double) : ClosedFloatingPointRange<Double> {

    override fun contains(value: Double): Boolean = value >= start && value <= endInclusive

    override fun lessThanOrEquals(a: Double, b: Double): Boolean = a <= b

    /** Any two empty ranges are equal, and all hash to -1. */
    override fun equals(other: Any?): Boolean =
        other is DoubleClosedRange && (isEmpty() && other.isEmpty() ||
                start == other.start && endInclusive == other.endInclusive)

    override fun hashCode(): Int =
        if (isEmpty()) -1 else 31 * start.hashCode() + endInclusive.hashCode()

    /** A NaN bound makes the range empty. */
    override fun isEmpty(): Boolean = !(start <= endInclusive)

    override fun toString(): String = "$start..$endInclusive"
}
