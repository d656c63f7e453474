/*
 * Exercises SessionStatusStore, a shared object, with a clock the test controls: streaming on and
 * off, the unread and recently-streaming flags, and an optimistic send that follows a conversation
 * rename. tearDown clears the store so state does not carry from one test to the next.
 */
package com.galnetra.work.sdk.aichat.store

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionStatusStoreTest {
    private var now = 1_000L

    @After
    fun tearDown() = SessionStatusStore.clear()

    @Test
    fun finishedRunStaysUnreadAndRecentUntilRead() {
        // The store reads time through this lambda, so advancing now moves the store's clock
        // without any waiting.
        SessionStatusStore.clock = { now }
        assertTrue(SessionStatusStore.setStreaming("c1", true))
        // setStreaming returns whether the state changed; repeating the same value returns false.
        assertFalse(SessionStatusStore.setStreaming("c1", true))
        assertEquals(setOf("c1"), SessionStatusStore.streamingIds.value)

        now += 1_000
        assertTrue(SessionStatusStore.setStreaming("c1", false, "ws-finished"))
        assertTrue(SessionStatusStore.statusOf("c1")!!.unreadAlias)
        assertTrue(SessionStatusStore.isStreamingRecently("c1"))
        // The run stopped at 2,000; at 2,000 + RECENT_STREAMING_MS it no longer counts as recent,
        // so the window ends before that instant.
        now += SessionStatusStore.RECENT_STREAMING_MS
        assertFalse(SessionStatusStore.isStreamingRecently("c1"))

        SessionStatusStore.markRead("c1")
        assertFalse(SessionStatusStore.statusOf("c1")!!.unread)
    }

    @Test
    fun optimisticSendMovesWithTheConversationIdAndFailureStopsIt() {
        SessionStatusStore.beginOptimisticSend("pending-1")
        // The rename moves the whole status, streaming and optimistic flags included, to the new
        // id and leaves nothing under the pending one.
        SessionStatusStore.renameConversation("pending-1", "c2")
        assertTrue(SessionStatusStore.isOptimistic("c2") && SessionStatusStore.isStreaming("c2"))
        assertEquals(null, SessionStatusStore.statusOf("pending-1"))

        SessionStatusStore.endOptimisticSend("c2", false, "send-failed")
        assertFalse(SessionStatusStore.isStreaming("c2") || SessionStatusStore.isOptimistic("c2"))
    }
}
