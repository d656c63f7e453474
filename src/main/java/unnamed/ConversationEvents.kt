/*
 * Broadcasts non-blank conversation ids through a shared flow; tryEmit never suspends, so an id is
 * not delivered when the eight-slot buffer is full.
 */
package unnamed

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object ConversationEvents {
    private val mutableConversationEvents = MutableSharedFlow<String>(extraBufferCapacity = 8)

    val conversationEvents: SharedFlow<String> = mutableConversationEvents

    fun publishConversationId(conversationId: String) {
        if (conversationId.isBlank()) return
        mutableConversationEvents.tryEmit(conversationId)
    }
}
