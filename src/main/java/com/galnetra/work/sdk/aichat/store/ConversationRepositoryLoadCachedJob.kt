/*
 * Copies a stored session title into ConversationStateStore, then loads and maps the cached
 * messages for the storage key, and on the main thread passes them to applyLoadedMessages with the
 * request version and callback. Any exception is reported through reportLoadCachedFailure on the
 * main thread instead.
 */
package com.galnetra.work.sdk.aichat.store

import com.galnetra.work.sdk.aichat.history.ConversationHistoryCache
import com.galnetra.work.sdk.aichat.local.AIChatLocalDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.ChatMessageEntityMapper
import unnamed.ConversationStateStore

private suspend fun loadCachedJob(
    localDs: AIChatLocalDataSource,
    conversationId: String,
    cacheContext: ConversationHistoryCache.CacheContext,
    requestVersion: Int,
    onComplete: (loadedCount: Int) -> Unit
) {
    try {
        val session = localDs.getSession(conversationId)
        // A missing session or an empty title leaves the stored title untouched.
        if (session != null && !session.title.isNullOrEmpty()) {
            ConversationStateStore.setTitle(conversationId, session.title)
        }

        val cachedList = localDs.loadCachedMessages(
            conversationId = conversationId,
            storageKey = cacheContext.storageKey.value,
        )
        val messages = cachedList.map { ChatMessageEntityMapper.toChatMessage(entity = it) }

        withContext(Dispatchers.Main) {
            applyLoadedMessages(
                requestVersion = requestVersion,
                conversationId = conversationId,
                cacheContext = cacheContext,
                onComplete = onComplete,
                messages = messages,
            )
        }
    } catch (_: Exception) {
        // Exceptions thrown by applyLoadedMessages itself also land here, since that call sits
        // inside the same try.
        withContext(Dispatchers.Main) {
            reportLoadCachedFailure(onComplete)
        }
    }
}
