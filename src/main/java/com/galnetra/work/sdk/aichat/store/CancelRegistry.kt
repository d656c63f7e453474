package com.galnetra.work.sdk.aichat.store

/** Cancels what a conversation still waits on from the user. */
object CancelRegistry {
    /** Drops the conversation's waiting ask-user requests. */
    fun cancel(conversationId: String) {
        RequestStore.removeConversation(conversationId)
    }
}
