/*
 * Stores one feedback choice on a local message of a conversation and reports the outcome through
 * a callback.
 */
package com.galnetra.work.aichat

import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.UserFeedback
import com.galnetra.work.sdk.aichat.store.ConversationRepository

internal suspend fun saveMessageFeedback(
    cid: String,
    targetMsg: ChatMessage,
    nextFeedback: UserFeedback,
    trackingContext: Map<String, String>,
    onSaved: (Boolean, UserFeedback, Map<String, String>) -> Unit
) {
    val saved = ConversationRepository.setLocalMessageFeedback(
        conversationId = cid,
        localId = targetMsg.id,
        feedback = nextFeedback
    )
    // onSaved runs whether the repository returned true or false, with the same feedback and
    // tracking map; if the repository call throws, it is not reached.
    onSaved(saved, nextFeedback, trackingContext)
}
