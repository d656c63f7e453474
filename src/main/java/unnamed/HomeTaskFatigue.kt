package unnamed

/**
 * Holds a fatigue mode, an optional cap and an interval defaulting to zero.
 */
internal data class HomeTaskFatigue(
    val mode: String,
    val maxCount: Long? = null,
    val intervalSeconds: Long = 0,
)
