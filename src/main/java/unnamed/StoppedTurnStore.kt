/*
 * Persists in SharedPreferences the turns a user stopped, grouped by account, link type and
 * conversation. Each stopped turn is stored as a prefixed round id and, when one is given, a
 * prefixed request id. isTurnStopped checks a loaded set against either entry. Writes go through
 * apply, so they reach disk asynchronously.
 */
package unnamed

import android.content.SharedPreferences
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.alibaba.fastjson.JSON

internal class StoppedTurnStore(
    private val preferences: SharedPreferences,
) {
    fun markStopped(
        accountId: String?,
        linkType: RcLinkType,
        conversationId: String,
        roundId: String,
        requestId: String?,
    ) {
        val key = buildStorageKey(accountId, linkType, conversationId) ?: return
        // The loaded set is copied into a new mutable set before entries are added, because
        // SharedPreferences forbids modifying the set it returns.
        val nextKeys = loadStoppedKeys(accountId, linkType, conversationId).toMutableSet()
        if (roundId.isNotBlank()) {
            nextKeys += "$ROUND_PREFIX$roundId"
        }
        requestId?.takeIf { it.isNotBlank() }?.let { nextKeys += "$REQUEST_PREFIX$it" }
        preferences.edit()
            .putStringSet(key, nextKeys)
            .apply()
    }

    fun migrateConversation(
        accountId: String?,
        linkType: RcLinkType,
        from: String,
        to: String,
    ) {
        // Merges the source marks into any existing target marks and removes the source key in the
        // same edit; identical ids or an empty source do nothing.
        if (from == to) return
        val fromKey = buildStorageKey(accountId, linkType, from) ?: return
        val toKey = buildStorageKey(accountId, linkType, to) ?: return
        val fromStoppedKeys = loadStoppedKeys(accountId, linkType, from)
        if (fromStoppedKeys.isEmpty()) return
        val toStoppedKeys = loadStoppedKeys(accountId, linkType, to)
        preferences.edit()
            .putStringSet(toKey, toStoppedKeys + fromStoppedKeys)
            .remove(fromKey)
            .apply()
    }

    fun loadStoppedKeys(
        accountId: String?,
        linkType: RcLinkType,
        conversationId: String,
    ): Set<String> {
        val key = buildStorageKey(accountId, linkType, conversationId) ?: return emptySet()
        return preferences.getStringSet(key, emptySet()).orEmpty().toSet()
    }

    private fun buildStorageKey(
        accountId: String?,
        linkType: RcLinkType,
        conversationId: String,
    ): String? {
        // A blank account or conversation gives no key, so marks are dropped and loads return
        // empty. The key is a JSON array such as ["acc","VPS","c1"], which keeps ids containing
        // separators distinct.
        if (accountId.isNullOrBlank() || conversationId.isBlank()) return null
        return JSON.toJSONString(
            listOf(accountId, linkType.name, conversationId),
        )
    }

    companion object {
        const val PREFS_NAME = "accio_work_user_stopped_turns"

        /**
         * A turn matches by its round id, or by its request id when one is given; a blank request
         * id never matches.
         */
        fun isTurnStopped(
            keys: Set<String>,
            roundId: String,
            requestId: String?,
        ): Boolean = keys.contains("$ROUND_PREFIX$roundId") ||
            (!requestId.isNullOrBlank() && keys.contains("$REQUEST_PREFIX$requestId"))

        private const val ROUND_PREFIX = "round:"
        private const val REQUEST_PREFIX = "request:"
    }
}
