package unnamed

/**
 * 手机号绑定结果。
 */
data class MobileBindResult(
    val mobileBound: Boolean,
    val securityMobileFallback: Boolean = false
)
