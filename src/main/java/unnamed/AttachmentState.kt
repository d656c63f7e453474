package unnamed

/**
 * Channel keys chosen per sourcing selection slot of the chat screen. Entries follow their
 * conversation when a temporary id turns into the real one.
 */
class AttachmentState {
    private val values = LinkedHashMap<SourcingSelectionKey, String>()

    fun add(key: SourcingSelectionKey, channelKey: String) {
        synchronized(values) { values[key] = channelKey }
    }

    fun get(key: SourcingSelectionKey): String? = synchronized(values) { values[key] }

    /** Moves every entry of [fromConversationId] to [toConversationId]. */
    fun moveToConversation(fromConversationId: String, toConversationId: String) {
        synchronized(values) {
            val moved = values.filterKeys { it.conversationId == fromConversationId }
            moved.forEach { (key, value) ->
                values.remove(key)
                values[key.copy(conversationId = toConversationId)] = value
            }
        }
    }

    /** Drops all entries, e.g. when the chat switches link type. */
    fun reset() {
        synchronized(values) { values.clear() }
    }

    fun clear() = reset()
}
