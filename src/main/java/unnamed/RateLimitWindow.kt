package unnamed

/**
 * A model's time-limited usage discount: the discounted multiplier applies while the window is
 * open ("ACTIVE"), and "STANDBY" marks one that has not opened yet.
 */
data class RateLimitWindow(
    val state: String,
    val badgeText: String,
    val discountedMultiplier: Double,
    val activeStart: Long?,
    val activeEnd: Long?,
    val activeBadgeText: String?,
    val standbyBadgeText: String?,
    val discountDesc: String?,
) {
    /** With bounds the window decides; without them the server state does. */
    fun isActiveAt(now: Long): Boolean {
        if (activeStart == null && activeEnd == null) return state == "ACTIVE"
        return (activeStart == null || now >= activeStart) && (activeEnd == null || now < activeEnd)
    }

    fun readMultiplier(): Double = discountedMultiplier

    fun readStartTime(): Long? = activeStart

    fun readEndTime(): Long? = activeEnd
}
