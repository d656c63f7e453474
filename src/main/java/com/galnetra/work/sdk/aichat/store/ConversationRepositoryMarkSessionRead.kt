/*
 * Records the current wall-clock time as the session's last-read time and ignores any exception
 * from the local data source.
 */
package com.galnetra.work.sdk.aichat.store

import com.galnetra.work.sdk.aichat.local.AIChatLocalDataSource

private suspend fun markSessionRead(localDs: AIChatLocalDataSource, id: String) {
    try {
        localDs.updateLastReadAt(id, System.currentTimeMillis())
    } catch (_: Exception) {}
}
