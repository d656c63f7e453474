package unnamed

/**
 * Equal only when both generation and accountId match, as a data class.
 */
data class AccioWorkLifecycleToken(
    val generation: Long,
    val accountId: String?
)
