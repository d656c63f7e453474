/*
 * Sends JSON frames straight into WsFrameDispatcher and reads the result from MessageStore, with
 * no socket involved. MessageStore is reached statically, so each test uses its own conversation
 * id to keep rows apart. The cases are the VPS link's start, delta and finalize events for one
 * rowId, a start whose ids must come from the rowId, and the PC link's sendQuery request followed
 * by a finished event that replaces content.
 */
package com.galnetra.work.sdk.aichat.remote

import com.alibaba.fastjson.JSONObject
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.MessageStore
import unnamed.WsFrameDispatcher

/** The frames a remote agent streams (start, delta, finalize) build one assistant row in the store. */
@RunWith(RobolectricTestRunner::class)
class StreamedRowAssemblyTest {
    /**
     * Builds a fastjson object from pairs. Nested objects are built by calling it again as a
     * value.
     */
    private fun frame(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

    @Test
    fun startDeltaFinalizeMakeOneFinalAssistantRow() {
        val hub = WsFrameDispatcher(RcLinkType.VPS)
        val cid = "conv-stream-1"
        val rowId = "msg-1:iter-1:asst"
        // The start frame creates the row for rowId with the assistant role and its message,
        // iteration and request ids.
        hub.dispatch("evt", "start", frame("conversationId" to cid, "rowId" to rowId, "messageId" to "msg-1",
            "role" to "assistant", "iterationId" to "iter-1", "requestId" to "req-1"))
        hub.dispatch("evt", "delta", frame("conversationId" to cid, "rowId" to rowId, "contentDelta" to "Hel"))
        // After one delta the row already exists with "Hel" as content but is not yet finalized.
        val streaming = MessageStore.findByRowId(cid, rowId)!!
        assertEquals("Hel", streaming.content)
        assertFalse(streaming.finalized)

        // The finalize frame's finalContent "Hello" becomes the row's content and marks it
        // finalized.
        hub.dispatch("evt", "delta", frame("conversationId" to cid, "rowId" to rowId, "contentDelta" to "lo"))
        hub.dispatch("evt", "finalize", frame("conversationId" to cid, "rowId" to rowId, "status" to "ok",
            "finalContent" to "Hello"))

        // Filtering by rowId and expecting one row checks that all four frames updated a single
        // row instead of adding rows.
        val rows = MessageStore.getMessages(cid).filter { it.rowId == rowId }
        assertEquals(1, rows.size)
        assertEquals(Role.ASSISTANT, rows[0].role)
        assertEquals("Hello", rows[0].content)
        assertTrue(rows[0].finalized)
    }

    @Test
    fun rowStartWithoutIdsTakesThemFromTheRowId() {
        val hub = WsFrameDispatcher(RcLinkType.VPS)
        val cid = "conv-stream-3"
        // This rowId uses slashes where the first test used colons. The start frame has no
        // messageId or iterationId, so they come from the first two segments, msg-3 and iter-3.
        val rowId = "msg-3/iter-3/asst"
        hub.dispatch("evt", "start", frame("conversationId" to cid, "rowId" to rowId, "role" to "assistant"))

        val row = MessageStore.findByRowId(cid, rowId)!!
        assertEquals("msg-3", row.messageId)
        assertEquals("iter-3", row.iterationId)
    }

    @Test
    fun replacingFinishedAnswerLeavesThePcQueryAlone() {
        val hub = WsFrameDispatcher(RcLinkType.PC)
        val cid = "conv-stream-2"
        // On the PC link the user's query arrives as a req frame, sendQuery, whose params carry
        // the conversation id and the question.
        hub.dispatch("req", "sendQuery", frame("params" to frame("conversationId" to cid, "messageId" to "q-1",
            "question" to frame("query" to "find me ten mugs"))))
        // replaceContent in metadata makes the finished event set the assistant text. The
        // assertions check that the user row keeps its query and that there is exactly one row of
        // each role.
        hub.dispatch("evt", "finished", frame("conversationId" to cid, "messageId" to "a-1", "content" to "Ten mugs",
            "metadata" to frame("replaceContent" to true)))

        val messages = MessageStore.getMessages(cid)
        assertEquals("find me ten mugs", messages.single { it.role == Role.USER }.content)
        assertEquals("Ten mugs", messages.single { it.role == Role.ASSISTANT }.content)
    }
}
