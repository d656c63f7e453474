package unnamed

/** A range of `Double` values from [start] (included) to [endExclusive] (excluded). */
class DoubleOpenEndRange(override val start: Double, override val endExclusive: Double) : OpenEndRange<Double> {

    override fun contains(value: Double): Boolean = value >= start && value < endExclusive

    /** Any two empty ranges are equal, and all hash to -1. */
    override fun equals(other: Any?): Boolean =
        other is DoubleOpenEndRange && (isEmpty() && other.isEmpty() ||
                start == other.start && endExclusive == other.endExclusive)

    override fun hashCode(): Int =
        if (isEmpty()) -1 else 31 * start.hashCode() + endExclusive.hashCode()

    /** A NaN bound makes the range empty. */
    override fun isEmpty(): Boolean = !(start < endExclusive)

    override fun toString(): String = "$start..<$endExclusive"
}
