/*
 * Recognises OAuth redirect URIs against a callback URI and a `state` value taken from the login
 * URI. A redirect counts only if its scheme, host, port and path match the callback and its first
 * `state` equals the expected one. Token and code checks also require that no `error` is present.
 */
package unnamed

import android.net.Uri

class OAuthCallbackMatcher(
    login: Uri,
    val callbackUri: Uri
) {
    /**
     * Uses the login URI's own `state`, or else the `state` inside the URL given as `return_url`.
     * Any parse exception yields null.
     */
    val expectedState: String? = runCatching {
        login.getQueryParameter("state")
            ?: login.getQueryParameter("return_url")
                ?.let(Uri::parse)
                ?.getQueryParameter("state")
    }.getOrNull()

    /**
     * The key must be non-blank, and `error` must be absent or blank.
     */
    private fun hasValidParameter(uri: Uri, key: String): Boolean =
        isValidCallback(uri) && uri.getQueryParameter(key).isNullOrBlank().not() && uri.getQueryParameter("error").isNullOrBlank()

    fun hasAccessToken(uri: Uri): Boolean = hasValidParameter(uri, "access_token")

    fun hasAuthCode(uri: Uri): Boolean = hasValidParameter(uri, "code")

    fun matchesCallbackUri(uri: Uri): Boolean {
        // A missing port counts as 443 on both sides, so an explicit :443 matches no port.
        return uri.scheme == callbackUri.scheme &&
            uri.host == callbackUri.host &&
            (if (uri.port == -1) 443 else uri.port) == (if (callbackUri.port == -1) 443 else callbackUri.port) &&
            uri.path == callbackUri.path
    }

    fun isValidCallback(uri: Uri): Boolean {
        // With no expected state, no URI is ever valid.
        val state = expectedState
        return matchesCallbackUri(uri) &&
            !state.isNullOrBlank() &&
            uri.getQueryParameters("state").firstOrNull() == state
    }
}
