package unnamed

object PreviewTokenValidator {

    const val PREVIEW_TOKEN_HEADER = "X-Accio-Preview-Token"
    const val MAX_PAYLOAD_LENGTH = 4096

    /**
     * Check whether the request carries a valid preview token.
     *
     * @param method The HTTP method (e.g. "POST", "GET", "OPTIONS")
     * @param headers Parsed request headers (case-insensitive key lookup)
     * @param expectedToken The expected token
     * @return true if the request is a POST and contains a matching preview token
     */
    fun hasValidPreviewToken(
        method: String,
        headers: Map<String, String>,
        expectedToken: String
    ): Boolean {
        // Any method other than POST, OPTIONS included, fails before the headers are read.
        if (!method.equals("POST", ignoreCase = true)) return false

        // The header name is matched ignoring case. If several keys match, the first in map
        // iteration order wins.
        val token = headers.entries.firstOrNull {
            it.key.equals(PREVIEW_TOKEN_HEADER, ignoreCase = true)
        }?.value

        // An empty expected token rejects every request, so a missing header can never pass.
        return expectedToken.isNotEmpty() && token == expectedToken
    }

    /**
     * Validate a full preview request including payload length bound.
     */
    fun isValidPreviewRequest(
        method: String,
        headers: Map<String, String>,
        expectedToken: String,
        payload: String
    ): Boolean {
        if (!hasValidPreviewToken(method, headers, expectedToken)) return false
        // Length counts UTF-16 chars, not bytes. A payload of exactly 4096 chars passes.
        return payload.length <= MAX_PAYLOAD_LENGTH
    }
}
