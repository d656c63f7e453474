package com.galnetra.work.sdk.aichat.store

import com.galnetra.work.sdk.aichat.model.Role
import unnamed.MessageStore

/** Cancels what a conversation still waits on from the user once its rounds show it answered. */
object CancelRegistry {
    /**
     * Drops the conversation's pending ask-user rows whose tool call already has its result among the
     * conversation's messages (e.g. a row restored from an older snapshot). A question still waiting
     * has no result yet and stays.
     */
    fun cancel(conversationId: String) {
        val answered = MessageStore.getMessages(conversationId)
            .filter { it.role == Role.TOOL }
            .mapNotNull { it.toolCallId }
            .toSet()
        RequestStore.listForConversation(conversationId)
            .mapNotNull { it.toolCallId }
            .filter { it in answered }
            .forEach { RequestStore.removeToolCall(conversationId, it) }
    }
}
