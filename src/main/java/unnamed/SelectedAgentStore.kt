/*
 * Stores one selected agent id for each pair of account and environment in private shared
 * preferences. Ids are trimmed, and blank values are treated as absent.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

class SelectedAgentStore(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    fun getSelectedAgent(accountId: String?, environmentId: String?): String? {
        val key = buildKey(accountId, environmentId) ?: return null
        val value = prefs.getString(key, null)?.trim()
        return value?.takeIf { it.isNotEmpty() }
    }

    fun saveSelectedAgent(agentId: String, accountId: String?, environmentId: String?) {
        val key = buildKey(accountId, environmentId) ?: return
        val cleanId = agentId.trim()
        // A blank id is ignored rather than stored, and it leaves any existing entry unchanged.
        if (cleanId.isEmpty()) return
        prefs.edit().putString(key, cleanId).apply()
    }

    fun clearSelectedAgent(accountId: String?, environmentId: String?) {
        val key = buildKey(accountId, environmentId) ?: return
        prefs.edit().remove(key).apply()
    }

    /**
     * Trims both parts and joins them, so " a1 " and "e2" give "a1_e2". If either part is null or
     * blank there is no key, so get returns null while save and clear do nothing.
     */
    fun buildKey(accountId: String?, environmentId: String?): String? {
        val cleanAccount = accountId?.trim().orEmpty()
        val cleanEnv = environmentId?.trim().orEmpty()
        if (cleanAccount.isEmpty() || cleanEnv.isEmpty()) {
            return null
        }
        return "${cleanAccount}_$cleanEnv"
    }

    companion object {
        private const val PREFS_NAME = "accio_work_home_selected_agent"
    }
}
