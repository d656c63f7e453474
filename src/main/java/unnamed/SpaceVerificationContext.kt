/*
 * Groups the account, device, app and connection epochs, and an optional VPS session ID.
 */
package unnamed

data class SpaceVerificationContext(
    val accountId: String,
    val deviceId: String,
    val appEpoch: Long,
    val connectionEpoch: Long,
    val vpsSessionId: String? = null,
)
