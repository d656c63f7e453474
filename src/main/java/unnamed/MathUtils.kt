package unnamed

/**
 * Number helpers the copied drawable and array code call as MathUtils.x.
 *
 * Small numeric clamps used by animations.
 */
object MathUtils {
    /** [value], but never more than [max]. */
    @JvmStatic
    fun clamp(value: Float, max: Float): Float = if (value > max) max else value

    /** [value], but never less than [minimum]. */
    @JvmStatic
    fun coerceAtLeast(value: Int, minimum: Int): Int = if (value < minimum) minimum else value

    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    fun clampMin(value: Long, min: Long): Long = value.coerceAtLeast(min)

    fun clampMax(value: Float, max: Float): Float = value.coerceAtMost(max)

    fun coerceAtMost(value: Float, max: Float): Float = value.coerceAtMost(max)
}
