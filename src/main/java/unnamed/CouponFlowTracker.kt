/*
 * Builds the string parameter maps reported at each step of a coupon flow. Every builder returns
 * the same nine keys, using null for values a stage lacks, and turns elapsedMs into its decimal
 * string.
 */
package unnamed

object CouponFlowTracker {
    const val CONFIG_STAGE = "config"
    const val ROUTE_STAGE = "route"
    const val HIT_RESULT = "hit"
    const val NOT_COUPON_RESULT = "not_coupon"
    const val CONFIG_FAILED_RESULT = "config_failed"

    /**
     * Login stage with result required; stage and result are literals here, not the constants
     * above.
     */
    fun buildRequiredParams(
        flowId: String,
        sourceSrc: String,
        canonicalSrc: String,
        couponCode: String,
        entryType: String,
        elapsedMs: Long,
    ): Map<String, String?> = mapOf(
        "flowId" to flowId,
        "sourceSrc" to sourceSrc,
        "canonicalSrc" to canonicalSrc,
        "entryType" to entryType,
        "couponCode" to couponCode,
        "stage" to "login",
        "result" to "required",
        "reason" to null,
        "elapsedMs" to elapsedMs.toString(),
    )

    /**
     * Generic result for any stage; canonicalSrc and couponCode are always null, e.g. stage config
     * with result config_failed and a reason.
     */
    fun buildResultParams(
        flowId: String,
        sourceSrc: String,
        entryType: String,
        stage: String,
        result: String,
        reason: String?,
        elapsedMs: Long,
    ): Map<String, String?> = mapOf(
        "flowId" to flowId,
        "sourceSrc" to sourceSrc,
        "canonicalSrc" to null,
        "entryType" to entryType,
        "couponCode" to null,
        "stage" to stage,
        "result" to result,
        "reason" to reason,
        "elapsedMs" to elapsedMs.toString(),
    )

    /**
     * Route stage hit, always with a null reason.
     */
    fun buildRouteHitParams(
        flowId: String,
        sourceSrc: String,
        canonicalSrc: String,
        couponCode: String,
        entryType: String,
        elapsedMs: Long,
    ): Map<String, String?> = mapOf(
        "flowId" to flowId,
        "sourceSrc" to sourceSrc,
        "canonicalSrc" to canonicalSrc,
        "entryType" to entryType,
        "couponCode" to couponCode,
        "stage" to ROUTE_STAGE,
        "result" to HIT_RESULT,
        "reason" to null,
        "elapsedMs" to elapsedMs.toString(),
    )
}
