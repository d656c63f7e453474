/*
 * Deletes one conversation's cached messages from the local data source once the given pending
 * job, if any, finishes; failures other than cancellation are swallowed.
 */
package com.galnetra.work.sdk.aichat.store

import com.galnetra.work.sdk.aichat.local.AIChatLocalDataSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job

internal suspend fun clearRoomMessagesJob(
    pending: Job?,
    localDs: AIChatLocalDataSource,
    conversationId: String,
    storageKey: String
) {
    pending?.join()
    try {
        localDs.deleteConversation(conversationId, storageKey)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {}
}
