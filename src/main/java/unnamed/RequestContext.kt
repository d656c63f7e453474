package unnamed

/**
 * Who asked for an agent-install offer: the attribution source and the device, account and app
 * version the onboarding requests carry.
 */
data class RequestContext(
    val src: String,
    val deviceId: String = "",
    val accioId: String = "",
    val appVersion: String = "",
    val campaignId: String = "",
) {
    /** The source the request came from. */
    val sourceId: String get() = src
}
