package unnamed

/** A store id "product#basePlan#offer" split into its parts (the last two may be absent). */
data class ProductIdParts(
    val productId: String,
    val basePlanId: String?,
    val offerId: String?
)
