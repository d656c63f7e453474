/*
 * Runs ShareService against a local stub gateway under Robolectric. setUp starts the gateway,
 * wraps it in WorkApis to read back what was stored, and opens a session for a user; tearDown
 * stops the gateway. The test builds a single-turn snapshot from one question and one answer and
 * creates the share twice. It then reads the stored snapshot through the gateway and checks that
 * an empty conversation id is refused with an error code.
 */
package com.galnetra.work.sdk.aichat.share

import com.galnetra.work.openSession
import com.galnetra.work.startGateway
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.gateway.GatewayServer
import stubs.gateway.WorkApis

/** The share service's rules (J068's job test is ChatAnswerActionsTest): the same share twice is one link on the share host; no conversation is refused. */
@RunWith(RobolectricTestRunner::class)
class ShareServiceTest {
    private lateinit var gateway: GatewayServer
    private lateinit var work: WorkApis

    @Before
    fun setUp() {
        // Each test starts its own gateway, which tearDown stops, so stored shares do not carry
        // over between tests.
        gateway = startGateway()
        work = WorkApis(gateway)
        openSession(gateway, "6001")
    }

    @After
    fun tearDown() = gateway.stop()

    @Test
    fun singleAnswerShareIsStoredOnceAndLinkedOnTheShareHost() = runBlocking {
        val question = ChatMessage(id = "u1", conversationId = "conv-9", role = Role.USER, content = "mugs?", ts = 1)
        val answer = ChatMessage(id = "a1", conversationId = "conv-9", role = Role.ASSISTANT, content = "Here are mugs", ts = 2)
        val snapshot = ShareSnapshotBuilder.buildSingleTurnSnapshot(question, listOf(answer), "Mugs", 1, "buyer", "agent-1", "Sourcing", null)
        val options = ShareCreateOptions(conversationId = "conv-9", sourceMessageId = "a1", bizType = "round", title = "Mugs")

        val first = ShareService().createShare(snapshot, options).getOrThrow()
        // A second, separate ShareService given the same snapshot and options must get back the
        // same shareId, so the repeat is not stored as a new share.
        val again = ShareService().createShare(snapshot, options).getOrThrow()

        assertEquals(first.shareId, again.shareId)
        // The shareUrl is also the assertion message, so a failed prefix check prints the actual
        // link.
        assertTrue(first.shareUrl, first.shareUrl.startsWith("https://pre-www.brand.example/s/${first.shareId}?from=app"))
        val stored = work.share(first.shareId).getJSONObject("snapshot")
        assertEquals("single_turn", stored.getString("scope"))
        // The stored messages keep question-then-answer order, with roles written as lower-case
        // strings.
        assertEquals(listOf("user", "assistant"), stored.getJSONArray("messages").map { (it as Map<*, *>)["role"] })

        // Only the conversation id is emptied; exceptionOrNull takes the failure out of the
        // Result, and the cast expects a ShareException carrying the code.
        val refused = ShareService().createShare(snapshot, options.copy(conversationId = "")).exceptionOrNull()
        assertEquals("FAIL_BIZ_PARAM_MISSING", (refused as ShareException).code)
    }
}
