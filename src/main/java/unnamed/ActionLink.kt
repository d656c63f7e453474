/*
 * Checks whether an action's type and URL fit together. hasAllowedScheme allows certain URL
 * schemes for each of the three known types and rejects any other type. isUsable also requires a
 * native page to match the single ticket URL, after trimming and lowercasing it.
 */
package unnamed

import java.util.Locale

data class ActionLink(
    val actionType: String,
    val actionUrl: String,
) {
    fun normalizedUrl(): String {
        return actionUrl.trim().lowercase(Locale.ROOT)
    }

    fun isUsable(): Boolean {
        if (!hasAllowedScheme()) return false
        return when (actionType) {
            nativePageType -> normalizedUrl() in ticketUrls
            else -> true
        }
    }

    fun hasAllowedScheme(): Boolean {
        val scheme = actionUrl.substringBefore("://", "").lowercase(Locale.ROOT)
        if (scheme.isEmpty() || scheme.contains('/')) return false

        return when (actionType) {
            externalLinkType -> scheme == "https" || scheme == "http"
            authenticatedLinkType -> scheme == "https"
            nativePageType -> scheme == "accio" || scheme == "enalibaba"
            else -> false
        }
    }

    override fun toString(): String {
        return "AccioWorkOnboardingAction(actionType=$actionType, actionUrl=$actionUrl)"
    }

    companion object {
        const val nativePageType = "native_page"

        const val externalLinkType = "external_link"

        const val authenticatedLinkType = "authenticated_link"

        const val ticketUrl = "accio://eventpack/ticket"

        @JvmField
        val ticketUrls = setOf(ticketUrl)
    }
}
