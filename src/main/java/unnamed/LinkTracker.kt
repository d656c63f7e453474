/*
 * Holds at most one pending conversation intent and returns its source once, only to the first
 * caller whose arguments match it.
 */
package unnamed

object LinkTracker {
    @Volatile
    var current: AccioWorkConversationOptionIntent? = null

    fun consumeTrace(accountId: String, agentId: String, targetId: String, linkType: String, now: Long = System.currentTimeMillis()): String? {
        val intent = this.current
        if (intent == null || !intent.matches(accountId, agentId, targetId, linkType, now)) {
            return null
        }
        // Cleared on a match, so a repeated call returns null.
        this.current = null
        return intent.source
    }
}
