/*
 * Lets each key render once. The item must stay visible for at least 300 ms or be tapped, after
 * which the key is kept in shownKeys and never renders again; hiding restarts its timer, and reset
 * clears the timers but not shownKeys.
 */
package unnamed

class VisibilityGate {
    @JvmField
    val visibleSince: MutableMap<String, Long> = LinkedHashMap()
    @JvmField
    val shownKeys: MutableSet<String> = LinkedHashSet()

    fun reset() {
        visibleSince.clear()
    }

    fun shouldRender(
        key: String,
        visible: Boolean,
        now: Long,
        tapped: Boolean = false,
    ): Boolean {
        if (shownKeys.contains(key)) return false
        if (!visible) {
            visibleSince.remove(key)
            return false
        }
        val first = visibleSince.getOrPut(key) { now }
        val canRender = tapped || now - first >= MIN_VISIBLE_MS
        if (canRender) {
            shownKeys.add(key)
            visibleSince.remove(key)
        }
        return canRender
    }

    private companion object {
        const val MIN_VISIBLE_MS = 300L
    }
}
