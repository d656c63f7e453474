package unnamed

/**
 * Exposure counting for views that stay on screen: a key counts as exposed once it has been
 * visible for [minVisibleMs] without a pause, and is reported once until [reset].
 */
class ExposureTracker<K>(private val minVisibleMs: Long = MIN_VISIBLE_MS) {
    private val visibleSince = HashMap<K, Long>()
    private val reported = HashSet<K>()

    /**
     * Records the keys visible at [now] and returns the ones that became exposed with this sample.
     * A key missing from a sample starts over.
     */
    fun sample(visibleKeys: Collection<K>, now: Long): List<K> {
        visibleSince.keys.retainAll(visibleKeys.toSet())
        val exposed = ArrayList<K>()
        for (key in visibleKeys) {
            if (key in reported) continue
            val since = visibleSince.getOrPut(key) { now }
            if (now - since >= minVisibleMs) {
                reported += key
                exposed += key
            }
        }
        return exposed
    }

    /** A pause (drag, hidden screen) restarts every visibility timer; reported keys stay reported. */
    fun pause() {
        visibleSince.clear()
    }

    fun reset() {
        visibleSince.clear()
        reported.clear()
    }

    companion object {
        private const val MIN_VISIBLE_MS = 500L

        /** A one-off exposure event with its properties. */
        fun trackExposure(event: String, properties: Map<String, String>) {
            UtTrackManager.trackExposure(event, properties)
        }
    }
}
