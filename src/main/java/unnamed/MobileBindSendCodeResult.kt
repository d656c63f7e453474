/*
 * Carries a verify token with optional expiry and resend-delay values.
 */
package unnamed

data class MobileBindSendCodeResult(
    val verifyToken: String,
    val expireSeconds: Int?,
    val resendAfterSeconds: Int?
)
