/*
 * Feeds hand-built JSON history pages to HistoryMessagePrefetch.isCompleteSnapshot with a
 * conversation id and checks which pages count as complete.
 */
package com.galnetra.work.sdk.aichat.history

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HistoryMessagePrefetchSnapshotTest {
    /**
     * By default the page marks request r1 as completed, so each case changes only the part it
     * tests.
     */
    private fun page(messages: String, states: String = """[{"requestId":"r1","completed":true}]""") =
        """{"requestStates":$states,"data":$messages}"""

    @Test
    fun onlyAFinishedPageOfThisConversationIsComplete() {
        val done = """[{"requestId":"r1","role":"user","conversationId":"c1"},{"requestId":"r1","role":"assistant","status":"done"}]"""
        // Complete: r1 is completed, the user row names c1 and the assistant row's status is done.
        assertTrue(HistoryMessagePrefetch.isCompleteSnapshot(page(done), "c1"))
        // Another conversation, an unfinished request, a reply still streaming, a user row without requestId.
        assertFalse(HistoryMessagePrefetch.isCompleteSnapshot(page(done), "c2"))
        // A completed value of the string "0" is not taken as finished.
        assertFalse(HistoryMessagePrefetch.isCompleteSnapshot(page(done, """[{"requestId":"r1","completed":"0"}]"""), "c1"))
        assertFalse(HistoryMessagePrefetch.isCompleteSnapshot(page("""[{"requestId":"r1","role":"assistant","metadata":{"is_pending":"TRUE"}}]"""), "c1"))
        assertFalse(HistoryMessagePrefetch.isCompleteSnapshot(page("""[{"role":"user"}]"""), "c1"))
    }
}
