package unnamed

/**
 * Data class, so equality compares all five fields, including the aliases list element by element.
 */
data class CouponSrcEntry(
    public val src: String,
    public val aliases: List<String>,
    public val biz: String,
    public val productId: String?,
    public val coupon: String?
)
