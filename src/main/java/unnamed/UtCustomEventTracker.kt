package unnamed

/** UT events by event id: 2201 is an exposure, 2101 a click, any other id a custom event. */
object UtCustomEventTracker {
    private const val EVENT_ID_CLICK = 2101
    private const val EVENT_ID_EXPOSURE = 2201

    fun track(name: String, eventId: Int, params: Map<String, String>) {
        when (eventId) {
            EVENT_ID_EXPOSURE -> UtTrackManager.trackExposure(name, params)
            EVENT_ID_CLICK -> UtTrackManager.trackClick(name, params)
            else -> UtTrackManager.trackCustom(name, params)
        }
    }
}
