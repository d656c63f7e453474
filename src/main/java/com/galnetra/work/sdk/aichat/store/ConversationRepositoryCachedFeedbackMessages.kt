/*
 * Reads a conversation's cached messages for the context's storage key and maps them to
 * ChatMessage, yielding an empty list when no local data source is set or the read throws.
 */
package com.galnetra.work.sdk.aichat.store

import com.galnetra.work.sdk.aichat.history.ConversationHistoryCache
import com.galnetra.work.sdk.aichat.model.ChatMessage
import unnamed.ChatMessageEntityMapper

internal suspend fun loadCachedMessagesForFeedback(
    conversationId: String,
    cacheContext: ConversationHistoryCache.Context,
): List<ChatMessage> = try {
    ConversationRepository.localDataSource
        ?.loadCachedMessages(
            cid = conversationId,
            storageKey = cacheContext.storageKey,
        )
        ?.map(ChatMessageEntityMapper::toChatMessage)
        .orEmpty()
} catch (_: Exception) {
    emptyList()
}
