package unnamed

import kotlin.SinceKotlin

/**
 * The caller decides positivity and passes only the result, so `step` serves just the message. A
 * false flag throws IllegalArgumentException.
 */
public fun checkStepPositive(isPositive: Boolean, step: Number) {
    // The message is built lazily, only when the check fails.
    require(isPositive) { "Step must be positive, was: $step." }
}

/**
 * Checks if the specified [element] belongs to this range.
 */
@SinceKotlin("1.3")
public inline fun <T : Comparable<T>, R> R.containsClosed(element: T?): Boolean where R : ClosedRange<T>, R : Iterable<T> {
    // A null element returns false, and the short-circuit keeps null away from `contains`. Both
    // the closed-range and Iterable bounds are required, so this applies only to types that are
    // both.
    return element != null && contains(element)
}

/**
 * Checks if the specified [element] belongs to this range.
 */
@SinceKotlin("1.9")
public inline fun <T : Comparable<T>, R> R.containsOpenEnd(element: T?): Boolean where R : OpenEndRange<T>, R : Iterable<T> {
    // Same null rule as `containsClosed`, but the end bound is excluded: for 1 until 3, the
    // element 3 gives false.
    return element != null && contains(element)
}


/**
 * Creates range from this [Double] value and specified [that] value.
 *
 * This extension is available for built-in floating point types. Use [rangeTo] for other types.
 */
@SinceKotlin("1.1")
public fun Double.rangeToDouble(that: Double): ClosedFloatingPointRange<Double> = DoubleClosedRange(this, that)

/**
 * Creates range from this [Float] value and specified [that] value.
 *
 * This extension is available for built-in floating point types. Use [rangeTo] for other types.
 */
@SinceKotlin("1.1")
public fun Float.rangeToFloat(that: Float): ClosedFloatingPointRange<Float> = FloatClosedRange(this, that)

/**
 * Creates a range from this value to the specified [that] value.
 *
 * This value needs to be smaller than or equal to [that] value, otherwise the returned range will be empty.
 */
public fun <T : Comparable<T>> T.rangeToComparable(that: T): ClosedRange<T> = rangeTo(that)


/**
 * Creates a range from `this` [Double] value (inclusive) to the specified [that] value (exclusive).
 *
 * If `that` value is smaller than or equal to `this` value, then the returned range is empty.
 *
 * This extension is available for built-in floating point types. Use [rangeUntil] for other types.
 */
@SinceKotlin("1.9")
public fun Double.rangeUntilDouble(that: Double): OpenEndRange<Double> = DoubleOpenEndRange(this, that)

/**
 * Creates a range from `this` [Float] value (inclusive) to the specified [that] value (exclusive).
 *
 * If `that` value is smaller than or equal to `this` value, then the returned range is empty.
 *
 * This extension is available for built-in floating point types. Use [rangeUntil] for other types.
 */
@SinceKotlin("1.9")
public fun Float.rangeUntilFloat(that: Float): OpenEndRange<Float> = FloatOpenEndRange(this, that)

/**
 * Creates a range from `this` value (inclusive) to the specified [that] value (exclusive).
 *
 * If `that` value is smaller than or equal to `this` value, then the returned range is empty.
 */
@SinceKotlin("1.9")
public fun <T : Comparable<T>> T.rangeUntilComparable(that: T): OpenEndRange<T> = rangeUntil(that)
