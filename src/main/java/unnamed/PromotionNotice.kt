package unnamed

/** The subscription notice banner of the Work home: its copy, its action link and its campaign. */
data class PromotionNotice(
    val title: String,
    val subtitle: String,
    val iconUrl: String?,
    val buttonText: String,
    val actionUrl: String,
    val campaignId: String?,
)
