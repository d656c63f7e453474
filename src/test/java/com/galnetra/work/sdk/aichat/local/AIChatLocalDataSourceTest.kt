/*
 * Runs AIChatLocalDataSource over an in-memory Room database that is built per test instance and
 * closed after each test. The first test ties prefetch writes to tickets from
 * ConversationHistoryCache. A ticket issued before the conversation's activation is bumped can no
 * longer save, and a held lease blocks new tickets. The second test saves messages, a session and
 * receive state for one conversation and checks that deleteConversation removes all three.
 */
package com.galnetra.work.sdk.aichat.local

import androidx.room.Room
import com.galnetra.work.sdk.aichat.history.ConversationHistoryCache
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.ChatEntity
import unnamed.MessageReceiveState
import unnamed.SessionEntity

/** The chat's local store: prefetched history pages with their freshness rules, and conversation removal. */
@RunWith(RobolectricTestRunner::class)
class AIChatLocalDataSourceTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own empty database.
     * allowMainThreadQueries lets the DAO calls run on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AccioWorkDatabase::class.java)
        .allowMainThreadQueries().build()
    private val store = AIChatLocalDataSource(db)

    @After
    fun tearDown() = db.close()

    private fun message(id: String, text: String) =
        ChatMessage(id = id, conversationId = "c1", messageId = id, role = Role.ASSISTANT, content = text, ts = 10)

    @Test
    fun prefetchIsFreshOnlyForItsVersionAndStaleTicketsWriteNothing() {
        val ticket = ConversationHistoryCache.issueTicket("c1")!!
        // A live ticket plus a check that returns true lets the save succeed and records version
        // 100 for c1.
        assertTrue(store.savePrefetch("ns", "c1", 100, listOf(message("m1", "hello")), ticket) { true })

        assertTrue(store.isPrefetchFresh("ns", "c1", 100))
        // Freshness is tied to the version saved: the page saved at 100 is not fresh when asked
        // about 200.
        assertFalse(store.isPrefetchFresh("ns", "c1", 200))

        val old = ConversationHistoryCache.issueTicket("c2")!!
        // Bumping c2's activation after the ticket was issued makes that ticket stale. The save
        // returns false, and the freshness check below shows nothing was written.
        ConversationHistoryCache.bumpActivation("c2")
        assertFalse(store.savePrefetch("ns", "c2", 100, listOf(message("m2", "late")), old) { true })
        assertFalse(store.isPrefetchFresh("ns", "c2", 100))

        // While a lease on c1 is held, issueTicket returns null. The lease is released afterwards
        // because the cache is reached statically and its state would carry into other tests.
        val lease = ConversationHistoryCache.acquireLease("c1")
        assertNull(ConversationHistoryCache.issueTicket("c1"))
        ConversationHistoryCache.releaseLease(lease)
    }

    @Test
    fun deletingConversationRemovesRowsStateAndSession() {
        store.saveMessages(listOf(ChatEntity(id = "r1", conversationId = "c9", role = "USER", content = "hi", ts = 1)))
        store.saveSession(SessionEntity(id = "c9", title = "Mugs"))
        // The receive-state row is inserted before updateLastSeqId. The database test shows that
        // updating the sequence id does not create a missing row.
        db.messageReceiveStateDao().upsert(MessageReceiveState("c9"))
        store.updateLastSeqId("c9", 12)
        assertEquals(12L, store.getReceiveState("c9")!!.lastFinishedWsSeqId)

        store.deleteConversation("c9")

        assertTrue(store.loadRecentMessages("c9", 10).isEmpty())
        assertNull(store.getReceiveState("c9"))
        assertNull(store.getSession("c9"))
    }
}
