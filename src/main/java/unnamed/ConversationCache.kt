package unnamed

import com.galnetra.work.sdk.aichat.store.ConversationRepository

/** Drops what the app keeps of a conversation (messages, requests, stored history), e.g. after it was deleted. */
object ConversationCache {
    fun evict(conversationId: String) {
        ConversationRepository.clearConversation(conversationId)
    }
}
