/*
 * Passes prefetched history, ticket and isCurrent check straight to the local data source,
 * returning true only when savePrefetch returns true, so a missing data source yields false.
 */
package com.galnetra.work.sdk.aichat.store

import com.galnetra.work.sdk.aichat.history.ConversationHistoryCache
import com.galnetra.work.sdk.aichat.model.ChatMessage

suspend fun savePrefetchedHistory(
    namespace: String,
    cid: String,
    updatedAt: Long,
    messages: List<ChatMessage>,
    ticket: ConversationHistoryCache.Ticket,
    isCurrent: () -> Boolean,
): Boolean = ConversationRepository.localDataSource?.savePrefetch(
    namespace = namespace,
    cid = cid,
    updatedAt = updatedAt,
    messages = messages,
    ticket = ticket,
    isCurrent = isCurrent,
) == true
