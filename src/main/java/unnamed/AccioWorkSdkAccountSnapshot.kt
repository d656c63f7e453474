/*
 * Keeps four nullable account fields private, exposes them only through internal getters, and
 * derives a user key from the identity fields.
 */
package unnamed

/**
 * Opaque SDK-side account snapshot.
 */
data class AccioWorkSdkAccountSnapshot(
    private val aliId: String?,
    private val loginId: String?,
    private val email: String?,
    private val accessToken: String?,
) {
    internal val aliIdValue: String?
        get() = aliId

    internal val loginIdValue: String?
        get() = loginId

    internal val emailAddress: String?
        get() = email

    internal val token: String?
        get() = accessToken

    /**
     * Tries aliId, then loginId, then email, and returns null when all three are null or blank;
     * the access token never takes part.
     */
    internal fun resolveUserKey(): String? = firstNonBlank(aliId, loginId, email)

    private companion object {
        private fun firstNonBlank(vararg values: String?): String? =
            values.firstOrNull { !it.isNullOrBlank() }
    }
}
