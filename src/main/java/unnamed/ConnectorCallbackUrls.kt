/*
 * Recognizes the local connector callback URL, whether seen directly or as the return_url of a
 * marketplace login page, and rewrites it to the fixed gateway callback URL while keeping its
 * query parameters and any non-blank fragment. rewriteReturnUrl passes the return_url to
 * rewriteCallbackUrl, which checks it with isCallbackUri and converts it with toGatewayUri.
 * replaceQueryParameter then puts the result back into the outer URL. A parse failure leaves the
 * input string unchanged, or gives false.
 */
package unnamed

import android.net.Uri

object ConnectorCallbackUrls {
    const val CALLBACK_HOST = ""
    const val CALLBACK_PORT = 4097
    const val CALLBACK_PATH = "/connectors/alibaba/callback"
    const val GATEWAY_CALLBACK_URL = "https://gateway.marketplace.example/mcp/marketplace/callback"

    /**
     * True only for a login.marketplace.example URL whose path starts with the second-part login
     * page and whose return_url is a callback recognized here or by CallbackUriParser; a missing
     * return_url gives false.
     */
    fun isLoginRedirect(url: String): Boolean {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val host = uri.host.orEmpty()
        val path = uri.path.orEmpty()
        if (!host.equals("login.marketplace.example", ignoreCase = true)) return false
        if (!path.startsWith("/common_second_part_login.htm")) return false
        val returnUrl = runCatching { uri.getQueryParameter("return_url") }.getOrNull() ?: return false
        val returnUri = runCatching { Uri.parse(returnUrl) }.getOrNull() ?: return false
        return CallbackUriParser.isConnectorsCallback(returnUri) || isCallbackUri(returnUri)
    }

    /**
     * The host is compared ignoring case, but port and path must match exactly, so a trailing
     * slash on the path fails the check.
     */
    fun isCallbackUri(uri: Uri): Boolean {
        return uri.host.equals(CALLBACK_HOST, ignoreCase = true) &&
            uri.port == CALLBACK_PORT &&
            uri.path == CALLBACK_PATH
    }

    fun rewriteCallbackUrl(url: String): String {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return url
        if (!isCallbackUri(uri)) return url
        return toGatewayUri(uri).toString()
    }

    fun rewriteReturnUrl(url: String): String {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return url
        val returnUrl = runCatching { uri.getQueryParameter("return_url") }.getOrNull() ?: return url
        val rewrittenReturnUrl = rewriteCallbackUrl(returnUrl)
        // Equal strings mean the return_url was not a callback, so the caller gets its own string
        // back rather than a re-encoded copy.
        if (rewrittenReturnUrl == returnUrl) return url
        return replaceQueryParameter(uri, "return_url", rewrittenReturnUrl).toString()
    }

    fun replaceQueryParameter(uri: Uri, nameToReplace: String, valueToReplace: String): Uri {
        val builder = uri.buildUpon().clearQuery()
        uri.queryParameterNames.forEach { parameterName ->
            val values = if (parameterName == nameToReplace) listOf(valueToReplace) else uri.getQueryParameters(parameterName)
            values.forEach { parameterValue ->
                builder.appendQueryParameter(parameterName, parameterValue)
            }
        }
        return builder.build()
    }

    fun toGatewayUri(uri: Uri): Uri {
        val builder = Uri.parse(GATEWAY_CALLBACK_URL).buildUpon()
        uri.queryParameterNames.forEach { name ->
            uri.getQueryParameters(name).forEach { value ->
                builder.appendQueryParameter(name, value)
            }
        }
        uri.fragment?.takeIf { fragment -> fragment.isNotBlank() }?.let { fragment ->
            builder.fragment(fragment)
        }
        return builder.build()
    }
}
