package com.galnetra.work.sdk.aichat.store

import com.galnetra.work.sdk.aichat.local.AIChatLocalDataSource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job

// Waits for all pending writes before wiping the local store
internal suspend fun clearAllRoomMessagesDeletion(
    pending: List<Job>,
    localDs: AIChatLocalDataSource
) {
    pending.forEach { it.join() }
    try {
        // Exceptions from clearAll other than cancellation are discarded, so this returns normally
        // whether or not the wipe succeeded.
        localDs.clearAll()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {}
}
