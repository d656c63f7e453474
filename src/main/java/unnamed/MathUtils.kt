package unnamed

/**
 * Number helpers the copied drawable and array code call as MathUtils.x.
 */
object MathUtils {
    /** [value], but never more than [max]. */
    @JvmStatic
    fun clamp(value: Float, max: Float): Float = if (value > max) max else value

    /** [value], but never less than [minimum]. */
    @JvmStatic
    fun coerceAtLeast(value: Int, minimum: Int): Int = if (value < minimum) minimum else value
}
