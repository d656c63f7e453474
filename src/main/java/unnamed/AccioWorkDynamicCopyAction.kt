/*
 * Accepts an action URL by its scheme alone: the two custom schemes pass, and so do http and
 * https, but authenticated links need https.
 */
package unnamed

data class AccioWorkDynamicCopyAction(
    val actionType: String,
    val actionUrl: String
) {
    val isValidActionUrl: Boolean
        get() {
            // A URL without "://" gives an empty prefix, which is rejected.
            val normalizedUrl = actionUrl.substringBefore("://", "").lowercase()
            if (normalizedUrl.isEmpty()) return false
            if (normalizedUrl.contains('/')) return false

            return when (normalizedUrl) {
                "accio", "enalibaba" -> true
                "https", "http" -> actionType != AUTHENTICATED_LINK_TYPE || normalizedUrl == "https"
                else -> false
            }
        }

    companion object {
        const val AUTHENTICATED_LINK_TYPE = "authenticated_link"
    }
}
