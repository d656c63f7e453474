/*
 * Caches a per-account authorization flag in private SharedPreferences, along with when it was
 * last queried and last granted. Every account id is sanitized first, so both reads and writes use
 * the same key suffix. A null or blank id is ignored: reads return null and writes do nothing.
 */
package unnamed

import android.content.Context
import androidx.core.content.edit

object AlibabaAuthStore {
    private const val prefsName = "accio_work_alibaba_auth"
    private const val authorizedKeyPrefix = "authorized_"
    private const val lastQueryKeyPrefix = "last_query_at_"
    private const val lastAuthorizedKeyPrefix = "last_authorized_at_"
    private val invalidCharPattern = Regex("[^A-Za-z0-9_.-]")

    fun getAuthorization(context: Context, accountId: String?): AlibabaAuthCachedStatus? {
        val safeId = sanitizeAccountId(accountId) ?: return null
        val prefs = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val key = authorizedKeyPrefix + safeId
        // A missing flag means nothing was ever saved for this account, so this returns null
        // rather than a default false status; the timestamps default to 0.
        if (!prefs.contains(key)) return null
        return AlibabaAuthCachedStatus(
            authorized = prefs.getBoolean(key, false),
            lastQueryAt = prefs.getLong(lastQueryKeyPrefix + safeId, 0L),
            lastAuthorizedAt = prefs.getLong(lastAuthorizedKeyPrefix + safeId, 0L),
        )
    }

    fun saveAuthorization(context: Context, accountId: String?, authorized: Boolean) {
        val safeId = sanitizeAccountId(accountId) ?: return
        val now = System.currentTimeMillis()
        val prefs = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        prefs.edit {
            putBoolean(authorizedKeyPrefix + safeId, authorized)
            putLong(lastQueryKeyPrefix + safeId, now)
            // lastAuthorizedAt only moves forward on a true save, so a later false save keeps the
            // time of the previous success.
            if (authorized) {
                putLong(lastAuthorizedKeyPrefix + safeId, now)
            }
        }
    }

    private fun sanitizeAccountId(accountId: String?): String? {
        val raw = accountId?.trim().orEmpty()
        if (raw.isBlank()) return null
        // Every character outside letters, digits, underscore, dot and hyphen becomes an
        // underscore, so "a b@c" maps to "a_b_c", and ids that differ only in such characters
        // share one key.
        return raw.replace(invalidCharPattern, "_")
    }
}
