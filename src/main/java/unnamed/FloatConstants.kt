package unnamed

import kotlin.SinceKotlin

/**
 * These mirror the Float companion constants, with function accessors for callers that need a
 * call.
 */
object FloatConstants {
    /** A constant holding the smallest *positive* nonzero value of Float. */
    @SinceKotlin("1.4")
    public const val minPositiveValue: Float = Float.MIN_VALUE

    /** A constant holding the largest finite value of Float. */
    @SinceKotlin("1.4")
    public const val maxValue: Float = Float.MAX_VALUE

    /** Infinities */
    @SinceKotlin("1.4")
    public const val positiveInfinity: Float = Float.POSITIVE_INFINITY

    @SinceKotlin("1.4")
    public const val negativeInfinity: Float = Float.NEGATIVE_INFINITY

    /** Not-a-number value */
    @SinceKotlin("1.4")
    public const val nan: Float = Float.NaN

    /** The size of the value in bytes */
    @SinceKotlin("1.4")
    public const val floatBytes: Int = 4

    /** The size of the value in bits. */
    @SinceKotlin("1.4")
    public const val floatBits: Int = floatBytes * 8

    fun maxValue(): Float = maxValue

    /**
     * This is the smallest positive subnormal value, not the most negative float; use -maxValue
     * for that.
     */
    fun minPositiveValue(): Float = minPositiveValue

    fun negativeInfinity(): Float = negativeInfinity

    fun nan(): Float = nan

    fun positiveInfinity(): Float = positiveInfinity
}
