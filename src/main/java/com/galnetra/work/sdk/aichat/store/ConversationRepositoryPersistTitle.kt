/*
 * Stores a conversation title locally, updating the existing session row when there is one and
 * otherwise saving a new session entity with only id and title, and swallows any failure.
 */
package com.galnetra.work.sdk.aichat.store

import com.galnetra.work.sdk.aichat.local.AIChatLocalDataSource
import unnamed.SessionEntity

private suspend fun persistTitle(localDs: AIChatLocalDataSource, conversationId: String, title: String) {
    try {
        if (localDs.getSession(conversationId) != null) {
            localDs.updateTitle(conversationId, title)
        } else {
            localDs.saveSession(SessionEntity(id = conversationId, title = title))
        }
    } catch (_: Exception) {}
}
