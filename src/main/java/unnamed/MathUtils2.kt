package unnamed

/** Small numeric clamps used by animations. */
object MathUtils2 {
    fun clamp(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    fun clampMin(value: Long, min: Long): Long = value.coerceAtLeast(min)

    fun clampMax(value: Float, max: Float): Float = value.coerceAtMost(max)

    fun coerceAtMost(value: Float, max: Float): Float = value.coerceAtMost(max)
}
