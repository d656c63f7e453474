/*
 * Remembers which action keys were already consumed, per conversation and slot, in private
 * SharedPreferences so they persist across restarts.
 */
package unnamed

import android.content.Context

class ConsumedActionStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun getConsumedActions(conversationId: String, slotId: String): Set<String> =
        prefs.getStringSet(key(conversationId, slotId), emptySet()).orEmpty().toSet()

    fun addConsumedAction(conversationId: String, slotId: String, actionKey: String) {
        // Read, add and write back; adding a key already present leaves the stored set unchanged.
        val next = getConsumedActions(conversationId, slotId) + actionKey
        // apply writes to disk in the background, but later reads see the new set at once.
        prefs.edit().putStringSet(key(conversationId, slotId), next).apply()
    }

    private fun key(conversationId: String, slotId: String): String = "$conversationId:$slotId"

    private companion object {
        const val PREF_NAME = "accio.work.manageReception.consumedActions.v1"
    }
}
