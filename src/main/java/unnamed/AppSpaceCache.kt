/*
 * Keeps an in-memory map from (account, device) pairs to the AppSpaceId last put for them. Every
 * instance method is synchronized on the instance, so threads share one consistent map.
 * isConflicting reports a clash only when a different space is already stored for the pair.
 * removeAndListDevices drops all of an account's entries bound to one space and returns their
 * devices. The companion persists an account's chosen space in SharedPreferences, and setSelection
 * does nothing until init has run.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId

class AppSpaceCache {
    private val entries: MutableMap<Pair<String, String>, AppSpaceId> = mutableMapOf()

    @Synchronized
    fun put(account: String, device: String, space: AppSpaceId) {
        this.entries[account to device] = space
    }

    @Synchronized
    fun remove(account: String?, device: String?) {
        this.entries.remove(account to device)
    }

    @Synchronized
    fun isConflicting(account: String?, device: String?, appSpace: AppSpaceId): Boolean {
        return when (val existing = entries[account to device]) {
            null -> false
            else -> existing != appSpace
        }
    }

    @Synchronized
    fun clear() {
        this.entries.clear()
    }

    @Synchronized
    fun removeAndListDevices(account: String?, appSpace: AppSpaceId): Set<String> {
        val cleared = this.entries.filterTo(mutableMapOf()) { entry ->
            entry.key.first == account && entry.value == appSpace
        }
        // Collecting matches into a separate map first avoids changing entries while iterating it.
        this.entries.keys.removeAll(cleared.keys)

        return cleared.keys.map(Pair<String, String>::second).toSet()
    }

    /** The space selection saved per account (the store AppSpaceManager reads it back from). */
    companion object {
        private var preferences: SharedPreferences? = null

        fun init(context: Context) {
            preferences = context.applicationContext.getSharedPreferences("accio_work_app_space", Context.MODE_PRIVATE)
        }

        /** Saves [space] as the account's selection; null forgets the saved one. */
        fun setSelection(accountId: String, space: AppSpaceId?) {
            val edit = preferences?.edit() ?: return
            if (space == null) edit.remove("space_$accountId") else edit.putString("space_$accountId", space.stableKey)
            edit.apply()
        }
    }
}
