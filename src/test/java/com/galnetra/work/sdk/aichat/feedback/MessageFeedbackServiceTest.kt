/*
 * Calls MessageFeedbackService.create against a local gateway stub with a session opened for user
 * 5001. It reads back what the stub stored through WorkApis.feedbackOf. One test checks three
 * cases in turn: a stored dislike, a context without a messageId, and the service switched off by
 * its config lookup.
 */
package com.galnetra.work.sdk.aichat.feedback

import com.galnetra.work.openSession
import com.galnetra.work.startGateway
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.gateway.GatewayServer
import stubs.gateway.WorkApis

/** The feedback service's rules (J067's job test is ChatAnswerActionsTest): stored with its labels, a message id required, a no-op when switched off. */
@RunWith(RobolectricTestRunner::class)
class MessageFeedbackServiceTest {
    private lateinit var gateway: GatewayServer
    private lateinit var work: WorkApis

    @Before
    fun setUp() {
        gateway = startGateway()
        work = WorkApis(gateway)
        // The session is opened for 5001, which is why feedbackOf("5001") later finds the stored
        // row.
        openSession(gateway, "5001")
    }

    @After
    fun tearDown() = gateway.stop()

    @Test
    fun dislikeWithTagsIsStoredAndANoOpWhenSwitchedOff() = runBlocking {
        val service = MessageFeedbackService()
        // getOrThrow turns a failed create into a test error. The id it returns must match the
        // stored feedbackId.
        val id = service.create(mapOf("messageId" to "m7", "conversationId" to "conv-1"), listOf("inaccurate"), "wrong size").getOrThrow()

        val stored = work.feedbackOf("5001").single()
        assertEquals(id, stored.getLong("feedbackId"))
        assertEquals("m7", stored.getJSONObject("offendingMessage").getString("messageId"))
        assertEquals("inaccurate", stored.getJSONArray("labels").getString(0))

        assertTrue(service.create(mapOf("conversationId" to "conv-1"), listOf("x"), "").isFailure)
        // The lookup returns a padded upper-case value, and the test shows that this still counts
        // as switched off: create then returns a null id.
        service.configLookup = { _, _, _ -> " OFF " }
        assertNull(service.create(mapOf("messageId" to "m8"), listOf("x"), "").getOrThrow())
        // Still one row, so neither the call without a messageId nor the switched-off call stored
        // anything.
        assertEquals(1, work.feedbackOf("5001").size)
    }
}
