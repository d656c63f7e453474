/*
 * Answers, for a conversation id, whether MessageStore reports active observers for it.
 */
package com.galnetra.work.sdk.aichat.store

import unnamed.MessageStore

private object TrimRecentConversationsEvictCandidate : Function1<String, Boolean> {
    override fun invoke(p0: String): Boolean {
        return MessageStore.hasActiveObservers(p0)
    }
}
