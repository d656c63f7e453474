/*
 * Picks the most recently added conversation that is neither streaming nor observed.
 */
package unnamed

internal fun firstIdleConversationId(
    recentConversationIds: List<String>,
    isStreaming: (String) -> Boolean,
    hasMessageObservers: (String) -> Boolean
): String? {
    // The list is scanned from its end, so the last entry wins; blank ids are skipped and never
    // passed to the callbacks, and null means no idle match.
    return recentConversationIds.asReversed()
        .filterNot(String::isBlank)
        .firstOrNull { conversationId ->
            !isStreaming(conversationId) && !hasMessageObservers(conversationId)
        }
}
