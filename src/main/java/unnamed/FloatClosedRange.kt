/*
 * A closed Float range whose bounds are compared with the plain Float operators, so a NaN bound or
 * value makes contains false and isEmpty true.
 */
package unnamed

import kotlin.ranges.ClosedFloatingPointRange

/**
 * A range of values of type `Float`.
 */
public class FloatClosedRange(
    start: Float,
    endInclusive: Float

) : ClosedFloatingPointRange<Float> {

    override val start: Float

    override val endInclusive: Float

    init {
        this.start = start
        this.endInclusive = endInclusive
    }

    override fun contains(value: Float): Boolean = value >= start && value <= endInclusive

    override fun lessThanOrEquals(a: Float, b: Float): Boolean = a <= b

    /**
     * All empty ranges are equal, e.g. 2f..1f equals 5f..0f, and they share hash -1 so that equals
     * and hashCode agree.
     */
    override fun equals(other: Any?): Boolean =
        other is FloatClosedRange && (isEmpty() && other.isEmpty() ||
                start == other.start && endInclusive == other.endInclusive)

    override fun hashCode(): Int =
        if (isEmpty()) -1 else 31 * start.hashCode() + endInclusive.hashCode()

    override fun isEmpty(): Boolean = !(start <= endInclusive)

    override fun toString(): String = "$start..$endInclusive"
}
