package unnamed

/** Forgets a deleted conversation in the sidebar's lists: no longer selected, no longer pinned. */
object ConversationRegistry {
    fun forget(conversationId: String) {
        ConversationStore.clearSelected(conversationId)
        if (ConversationStore.isPinned(conversationId)) ConversationStore.togglePin(conversationId)
    }
}
