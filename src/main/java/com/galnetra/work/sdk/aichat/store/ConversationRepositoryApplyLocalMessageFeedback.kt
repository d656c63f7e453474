/*
 * Waits for the conversation's queued cache write to finish. Unless that write was skipped or the
 * version or cache context is stale, it reconciles the local messages with cached ones and hands
 * the revision to MessageStore. The pending revision is cleared whenever the version and context
 * are still current, and the skipped flag is returned.
 */
package com.galnetra.work.sdk.aichat.store

import com.galnetra.work.sdk.aichat.history.ConversationHistoryCache
import com.galnetra.work.sdk.aichat.model.ChatMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.ChatFeedbackUtil
import unnamed.MessageStore

private suspend fun applyLocalMessageFeedback(
    conversationId: String,
    version: Int,
    cacheContext: ConversationHistoryCache.Context,
    change: Pair<List<ChatMessage>, Long>,
): Boolean {
    val skipped = ConversationRepository.enqueueCacheWrite(conversationId).await()
    if (
        !skipped &&
        version == ConversationRepository.getPendingWriteCount(conversationId) &&
        cacheContext.isLatest
    ) {
        val cachedMessages = withContext(Dispatchers.IO) {
            loadCachedMessagesForFeedback(conversationId, cacheContext)
        }
        // Each local message is replaced by the first cached message treated as the same assistant
        // reply, and unmatched ones stay as they are.
        val latestMessages = change.first.map { local ->
            cachedMessages.firstOrNull { cached ->
                ChatFeedbackUtil.isSameAssistantReply(cached, local)
            } ?: local
        }
        MessageStore.applyFeedbackRevision(
            conversationId = conversationId,
            before = latestMessages,
            revision = change.second,
        )
    }
    // The version and context are checked again after the suspending cache read, and clearing
    // passes the original local list, not the reconciled one.
    if (
        version == ConversationRepository.getPendingWriteCount(conversationId) &&
        cacheContext.isLatest
    ) {
        MessageStore.clearPendingRevision(
            conversationId = conversationId,
            before = change.first,
            revision = change.second,
        )
    }
    return skipped
}
