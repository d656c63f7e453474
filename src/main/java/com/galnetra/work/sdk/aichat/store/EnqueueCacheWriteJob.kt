/*
 * Persists a conversation's visible messages into the local cache and reports the outcome through
 * completion. The job first waits for the previous write and any clear-all job. It then checks
 * that version still equals the pending write count and that the cache context is latest. Finally
 * it merges the visible non-transient messages with accepted, then with the rows already cached,
 * and saves the result.
 */
package com.galnetra.work.sdk.aichat.store

import com.galnetra.work.sdk.aichat.history.ConversationHistoryCache
import com.galnetra.work.sdk.aichat.local.AIChatLocalDataSource
import com.galnetra.work.sdk.aichat.model.ChatMessage
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import unnamed.ChatFeedbackUtil
import unnamed.ChatMessageEntityMapper
import unnamed.DplLogger
import unnamed.MessageStore

internal suspend fun enqueueCacheWriteJob(
    previous: Job?,
    allDeletion: Job?,
    version: Int,
    conversationId: String,
    cacheContext: ConversationHistoryCache.Context,
    completion: CompletableDeferred<Boolean>,
    accepted: List<ChatMessage>,
    localDs: AIChatLocalDataSource,
) {
    previous?.join()
    allDeletion?.join()
    try {
        // A mismatch means a newer write was queued after this one, so it reports false without
        // touching storage.
        if (version != ConversationRepository.getPendingWriteCount(conversationId) || !cacheContext.isLatest) {
            completion.complete(false)
            return
        }

        val latest = MessageStore.getVisibleMessages(
            conversationId
        ).filterNot { it.isTransient }
        val merged = ChatFeedbackUtil.mergeMessageLists(latest, accepted)
        // With nothing to persist, the cache is left as it was and the job reports false.
        if (merged.isEmpty()) {
            completion.complete(false)
            return
        }

        val existing = localDs.loadCachedMessages(
            conversationId,
            cacheContext.storageKey
        ).map { ChatMessageEntityMapper.toChatMessage(it) }
        val updated = ChatFeedbackUtil.mergeMessageLists(merged, existing)
        localDs.updateCachedMessages(
            conversationId,
            updated.map(ChatMessageEntityMapper::fromChatMessage),
            cacheContext
        )
        // Report success only if no newer request superseded this write meanwhile
        completion.complete(
            version == ConversationRepository.getPendingWriteCount(conversationId) &&
                cacheContext.isLatest
        )
    } catch (e: Exception) {
        DplLogger.logDebug(
            "ConversationRepo",
            "Failed to persist message feedback/cache cid=$conversationId\n${e.stackTraceToString()}"
        )
        // Any failure, including one from the storage calls, reports false instead of propagating.
        completion.complete(false)
    }
}
