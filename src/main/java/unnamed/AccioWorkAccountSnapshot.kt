package unnamed

import com.galnetra.android.app.R
import com.galnetra.work.runtime.AccioWorkRuntime

/**
 * Immutable snapshot of the account identity and access token used by Accio Work.
 */
data class AccioWorkAccountSnapshot(
    val aliId: String?,
    val loginId: String?,
    val email: String?,
    val accessToken: String?,
) {
    /**
     * Identity prefers aliId, while the display name prefers email. Blank values are skipped like
     * null.
     */
    fun getPreferredIdentity(): String? = firstNonBlank(aliId, loginId, email)

    /**
     * Falls back to a localized label when all three values are null or blank.
     */
    fun getDisplayName(): String =
        firstNonBlank(email, loginId, aliId) ?: AccioWorkRuntime.instance.getLocalizedString(R.string.work_account_fallback)

    companion object {
        private fun firstNonBlank(vararg values: String?): String? = values.firstOrNull { !it.isNullOrBlank() }
    }
}
