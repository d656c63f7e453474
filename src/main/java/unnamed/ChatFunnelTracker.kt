package unnamed

/** The home-to-chat launch funnel: a launch (by trace id) that failed, with code and stage. */
object ChatFunnelTracker {
    fun markFailed(traceId: String, code: String, stage: String) {
        HomeLogger.warn("chat_funnel", "traceId=$traceId result=failed errorCode=$code stage=$stage")
    }
}
