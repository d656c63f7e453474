/*
 * Accepts an id only if it is non-blank and lacks the pending- prefix.
 */
package unnamed

object ConversationIds {
    fun isValidConversationId(conversationId: String): Boolean {
        return conversationId.isNotBlank() && !conversationId.startsWith("pending-")
    }
}
