/*
 * Recognises OAuth authorize links and accepts only those whose redirect_uri points back to the
 * gateway paired with the request host. isValidAuthorizeUrl picks the gateway from the host, then
 * checks both the authorize URI and the redirect with safeHttpsUri and exact paths. A link that
 * fails to parse or lacks a host yields false through runCatching.
 */
package unnamed

import java.net.URI
import java.net.URLDecoder

object OAuthRedirectValidator {
    /** Any https link to the OAuth authorize path, valid or not; such links never go to the web router. */
    fun isAuthorizeUrl(raw: String): Boolean =
        runCatching { URI(raw).let { it.scheme.equals("https", true) && it.rawPath == "/auth/oauth2/authorize" } }
            .getOrDefault(false)

    fun isValidAuthorizeUrl(raw: String, expectedGateway: String? = null): Boolean {
        return runCatching {
            val authorize = URI(raw); val requestHost = authorize.host.lowercase()
            val gateway = when (requestHost) {
                "member.market.example" -> "gateway.vendor.example"
                "pre-member.market.example" -> "pre-gateway.vendor-internal.example"
                else -> return false
            }
            if (expectedGateway != null && gateway != expectedGateway) return false
            if (!authorize.safeHttpsUri() || authorize.rawPath != "/auth/oauth2/authorize") return false
            // Parameter names and values are URL-decoded. Only the first redirect_uri counts, and
            // if there is none the result is false.
            val redirect = (authorize.rawQuery ?: "").split('&').mapNotNull { part ->
                if (URLDecoder.decode(part.substringBefore('='), "UTF-8") == "redirect_uri") {
                    URLDecoder.decode(part.substringAfter('=', ""), "UTF-8")
                } else null
            }.firstOrNull() ?: return false
            val callback = URI(redirect)
            callback.safeHttpsUri() && callback.host.equals(gateway, true) && callback.rawPath == "/mcp/market/callback"
        }.getOrDefault(false)
    }

    /**
     * A port of -1 means none was given, so https with no port or with 443 passes.
     */
    fun URI.safeHttpsUri(): Boolean =
        scheme.equals("https", ignoreCase = true) &&
            rawUserInfo == null && (port == -1 || port == 443)
}
