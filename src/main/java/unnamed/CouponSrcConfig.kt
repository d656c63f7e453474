package unnamed

/**
 * The scan-source config: one entry per configured src key (from the srcSchemaMap component).
 */
data class CouponSrcConfig(
    val entries: List<CouponSrcEntry>,
)
