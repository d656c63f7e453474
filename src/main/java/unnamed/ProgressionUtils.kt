package unnamed

/**
 * The last element a progression from start towards end by step really reaches.
 */
object ProgressionUtils {
    private fun mod(a: Int, b: Int): Int {
        val m = a % b
        return if (m >= 0) m else m + b
    }

    private fun differenceModulo(a: Int, b: Int, c: Int): Int = mod(mod(a, c) - mod(b, c), c)

    @JvmStatic
    fun progressionLastElement(start: Int, end: Int, step: Int): Int = when {
        step > 0 -> if (start >= end) end else end - differenceModulo(end, start, step)
        step < 0 -> if (start <= end) end else end + differenceModulo(start, end, -step)
        else -> throw IllegalArgumentException("Step is zero.")
    }
}
