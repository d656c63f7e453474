package unnamed

/**
 * 归一化后的 coupon-src。
 */
data class CouponSrcResolution(
    val sourceSrc: String,
    val canonicalSrc: String,
    val productId: String,
    val coupon: String
)
