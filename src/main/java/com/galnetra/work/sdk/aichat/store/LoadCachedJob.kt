/*
 * Loads cached messages into MessageStore for a conversation unless the request is stale, then
 * reports how many merged messages were stored.
 */
package com.galnetra.work.sdk.aichat.store

import com.galnetra.work.sdk.aichat.history.ConversationHistoryCache
import com.galnetra.work.sdk.aichat.model.ChatMessage
import unnamed.ChatMessageFilter
import unnamed.MessageStore

internal suspend fun loadCachedJob(
    requestVersion: Int,
    conversationId: String,
    cacheContext: ConversationHistoryCache.CacheContext,
    onComplete: ((Int) -> Unit)?,
    list: List<ChatMessage>
) {
    // A stale version or a non-latest cache context reports zero and leaves the store untouched.
    if (
        requestVersion != ConversationRepository.currentVersion(conversationId) ||
        !cacheContext.isLatest
    ) {
        onComplete?.invoke(0)
        return
    }
    val store = MessageStore
    store.replaceFromCache(conversationId, list)
    // This is read after replaceFromCache, so existing already reflects the cached list.
    val existing = store.getMessages(conversationId)
    val existingServerBacked = existing
        .filter { it.serverId != null && !it.messageId.isNullOrBlank() }
    val existingServerIds = existingServerBacked
        .mapNotNull { it.messageId }
        .toSet()
    // Drop cached rows that the server already delivered
    val filtered = if (existingServerIds.isNotEmpty()) {
        // Example: if the store holds a server-backed message with id m1, a cached row with a
        // rowId and messageId m1 is dropped, while rows without a rowId stay.
        list.filterNot { it.rowId != null && it.messageId in existingServerIds }
    } else {
        list
    }
    val finalFiltered = filtered.filterNot { it.isTransient }
    val accepted = ConversationRepository.normalizeMessages(finalFiltered)
    val merged = ChatMessageFilter.mergeCachedMessages(accepted, existing)
    store.upsertAll(conversationId, merged)
    onComplete?.invoke(merged.size)
}
