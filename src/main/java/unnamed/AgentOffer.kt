package unnamed

/**
 * An onboarding offer as the active-campaign answer gives it: the campaign, what it shows and the
 * primary CTA's biz fields, with the request it answered.
 */
data class AgentOffer(
    val agentId: String,
    val image: String = "",
    val eventTitle: String = "",
    val eventMessage: String = "",
    val actionText: String = "",
    val bizType: String? = null,
    val bizValue: String? = null,
    val bizParams: String? = null,
    val requestContext: RequestContext,
) {
    /** The campaign id the offer was parsed from. */
    val campaignId: String get() = agentId

    val request: RequestContext get() = requestContext
    /** The attribution source of the request the offer answered. */
    val src: String get() = requestContext.src
}
