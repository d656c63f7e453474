/*
 * Immutable record of a coupon source, its aliases and optional values.
 */
package unnamed

data class CouponSrcEntry(
    public val srcValue: String,
    public val aliasList: List<String>,
    public val bizValue: String,
    public val productIdValue: String?,
    public val couponValue: String?
)
