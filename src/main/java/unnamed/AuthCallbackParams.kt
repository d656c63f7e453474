package unnamed

/** The credentials an authorization callback page carries; any of them may be missing. */
data class AuthCallbackParams(
    val accessToken: String?,
    val code: String?,
    val state: String?,
) {
    val accessTokenValue: String? get() = accessToken
    val codeValue: String? get() = code
    val stateValue: String? get() = state

    /** A token or a code is enough to finish the exchange; the state alone is not. */
    fun hasCredentials(): Boolean = !accessToken.isNullOrBlank() || !code.isNullOrBlank()
}
