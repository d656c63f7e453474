/*
 * Extracts an install attribution from a deep link URL by reading and validating its src query
 * parameter and reading needlogin as a boolean. Any parse or decode exception becomes a missing
 * value rather than an error.
 */
package unnamed

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

object DeepLinkParser {
    private const val MAX_URL_LENGTH = 4096
    private const val MAX_SRC_LENGTH = 128
    private const val NEED_LOGIN_KEY = "needlogin"

    fun parseDeepLink(rawUrl: String?): AgentInstallAttribution? {
        // URLs longer than 4096 characters are rejected before any parsing.
        if (rawUrl.isNullOrBlank() || rawUrl.length > MAX_URL_LENGTH) return null
        val src = runCatching { findQueryParam(rawUrl, "src") }.getOrNull()
        if (!src.isNullOrEmpty() && isValidSrc(src)) {
            val needLoginRaw = runCatching { findQueryParam(rawUrl, NEED_LOGIN_KEY) }
                .getOrNull()
            val needLogin = isTrueValue(needLoginRaw)
            return AgentInstallAttribution(src = src, needlogin = needLogin)
        }
        return  null
    }

    /** Returns the attribution of the first url in the list that can be parsed. */
    fun parseFirstDeepLink(rawUrls: List<String>): AgentInstallAttribution? {
        for (rawUrl in rawUrls) {
            val attribution = parseDeepLink(rawUrl)
            if (attribution != null) return attribution
        }
        return null
    }

    fun parse(rawValue: String?): AgentInstallAttribution? = parseDeepLink(rawValue)

    /**
     * " TRUE " counts as true after trimming; null or any other text is false.
     */
    private fun isTrueValue(rawValue: String?): Boolean {
        if (rawValue == null) return false
        val normalized = rawValue.trim()
        return normalized.equals("true", ignoreCase = true)
    }

    private fun findQueryParam(rawUrl: String, key: String): String? {
        val rawQuery = URI(rawUrl).rawQuery ?: return null
        // Keys are decoded and compared case-insensitively and the first matching segment wins; a
        // segment with no "=" yields null.
        val matchedParts = rawQuery.split("&")
            .asSequence()
            .map { segment -> segment.split("=", limit = 2) }
            .firstOrNull { parts -> parts.first().decodeUrl().equals(key, ignoreCase = true) }

        return matchedParts?.getOrNull(1)?.decodeUrl()
    }

    private fun isValidSrc(src: String): Boolean {
        // Decoding runs before this check, so src=a+b becomes "a b" and is rejected for its space.
        if (src.isEmpty() || src.length > MAX_SRC_LENGTH) return false
        return src.all { !it.isWhitespace() && !it.isISOControl() }
    }

    private fun String.decodeUrl(): String =
        URLDecoder.decode(this, StandardCharsets.UTF_8.name())
}
