/*
 * Pairs a generation number with an optional account id for one work lifecycle.
 */
package unnamed

data class WorkLifecycleToken(
    val generation: Long,
    val accountIdOrNull: String?
)
