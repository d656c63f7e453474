package unnamed

/** Per-key badge counts of the work home; they start empty. */
object BadgeCountsState {
    fun initial(): Map<String, Int> = emptyMap()
}
