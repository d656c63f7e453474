/*
 * Recognizes auth callback URIs and extracts the token values they carry. The two callback checks
 * compare a lowercased scheme and host against fixed values, and parseAuthResult looks up each
 * value first in the query and then in the fragment.
 */
package unnamed

import android.net.Uri

object CallbackUriParser {

    @JvmField
    val ALLOWED_HOSTS = setOf("auth-gw.example", "pre-auth-gw.example")

    fun isGatewayCallback(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase().orEmpty()
        val host = uri.host?.lowercase().orEmpty()
        val path = uri.path.orEmpty()
        // The path check is a prefix match, so deeper paths also pass, while the connectors check
        // below needs an exact path.
        return scheme == "https" && host in ALLOWED_HOSTS && path.startsWith("/partner/callback")
    }

    fun isConnectorsCallback(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase().orEmpty()
        val host = uri.host?.lowercase().orEmpty()
        val path = uri.path.orEmpty()
        return scheme == "phoenix" && host == "connectors" && path == "/partner/callback"
    }

    fun parseAuthResult(uri: Uri): AuthCallbackParams {
        return AuthCallbackParams(
            accessToken = getFirstNonBlankParam(uri, "access_token", "accessToken"),
            code = getFirstNonBlankParam(uri, "code"),
            state = getFirstNonBlankParam(uri, "state")
        )
    }

    /**
     * Query parameters win over fragment ones; within each, names are tried in order, e.g.
     * access_token before accessToken.
     */
    private fun getFirstNonBlankParam(uri: Uri, vararg names: String): String? {
        for (name in names) {
            val value = uri.getQueryParameter(name)
            if (!value.isNullOrBlank()) {
                return value
            }
        }
        val fragmentParams = parseFragmentParams(uri.fragment)
        for (name in names) {
            val value = fragmentParams[name]
            if (!value.isNullOrBlank()) {
                return value
            }
        }
        return null
    }

    private fun parseFragmentParams(fragment: String?): Map<String, String> {
        // Keeps the text after the first '?', or the whole fragment if there is none, e.g.
        // 'x?code=1' gives 'code=1'.
        val raw = fragment?.substringAfter('?', fragment).orEmpty()
        if (raw.isBlank()) {
            return emptyMap()
        }
        val fragmentUri = Uri.parse("https://callback.local/?$raw")
        return fragmentUri.queryParameterNames.associateWith { key ->
            fragmentUri.getQueryParameter(key).orEmpty()
        }
    }
}
