package unnamed

/** The top-right subscription promotion of the Work home: its label, its action link and its campaign. */
data class PromotionTopRight(
    val text: String,
    val actionUrl: String,
    val campaignId: String?,
)
