/*
 * Tests the per-request windows that release frames in seq order. MsgSeq parses "id#n" keys. A
 * RequestSeqWindow, taken from SeqWindowRegistry or built directly, is offered each frame with its
 * seq and a final flag. It delivers a frame once every earlier seq is in, buffers early ones and
 * reports the holes as gaps and pendingRanges. takeEvents gives up listed holes, and closeStale
 * drops completed windows from the registry.
 */
package com.galnetra.work.sdk.aichat.ws.seq

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SeqWindowTest {
    /**
     * Each event's JSON carries its number, so events with the same number compare equal and
     * released frame lists can be checked directly.
     */
    private fun ev(n: Int) = SeqEvent.Message("""{"n":$n}""")

    @Test
    fun msgSeqKeysAreParsedStrictly() {
        assertEquals(MsgSeq("r1", 3), MsgSeq.parse("r1#3"))
        assertEquals(MsgSeq("a", 2), MsgSeq.parse(MsgSeq.toKey("a", 2)))
        // Rejected keys: null, empty, no separator, no number, a zero or negative number, and more
        // than one separator.
        listOf(null, "", "r1", "r1#", "r1#0", "r1#-2", "a#b#3").forEach { assertNull(it, MsgSeq.parse(it)) }
    }

    @Test
    fun framesAreReleasedInOrderAndGapsReported() {
        val registry = SeqWindowRegistry()
        val window = registry.getOrCreate("r1")
        assertEquals(RequestSeqWindow.OfferOutcome.DELIVERED, window.offer(1, ev(1), false).outcome)
        val early = window.offer(4, ev(4), false)
        assertEquals(RequestSeqWindow.OfferOutcome.BUFFERED, early.outcome)
        // With seq 1 delivered and seq 4 buffered, the missing seqs 2 and 3 form the single gap
        // 2..3.
        assertEquals(listOf(2..3), window.gaps)
        assertEquals(RequestSeqWindow.OfferOutcome.BUFFERED, window.offer(6, ev(6), true).outcome)
        // Buffering seq 6 leaves 5 missing too, so the holes are 2..3 and 5..5.
        assertEquals(listOf(2..3, 5..5), window.pendingRanges)
        assertTrue(!window.covers(listOf(3..3)))

        // Offering 2 releases only 2; offering 3 releases 3 and the buffered 4, then stops at the
        // hole at 5.
        val drained = window.offer(2, ev(2), false).frames + window.offer(3, ev(3), false).frames
        assertEquals(listOf(ev(2), ev(3), ev(4)), drained)
        assertEquals(RequestSeqWindow.OfferOutcome.DUPLICATE, window.offer(3, ev(3), false).outcome)
        assertTrue(window.covers(listOf(2..4)))
        // Seq 5 is still missing, so the window cannot complete even though its final frame is
        // held.
        assertTrue(!window.canComplete)

        // Giving up the last hole releases the buffered final frame and completes the window.
        assertEquals(listOf(ev(6)), window.takeEvents(window.pendingRanges))
        assertEquals(6, window.lastDelivered)
        assertTrue(window.canComplete)
        window.markComplete()
        // closeStale returns the ids of the windows it removed; only the completed r1 qualifies
        // here.
        assertEquals(listOf("r1"), registry.closeStale())
        assertNull(registry.find("r1"))
    }

    @Test
    fun givingUpOneGapKeepsFramesBehindTheNextGap() {
        val window = RequestSeqWindow("r3")
        window.offer(1, ev(1), false)
        window.offer(3, ev(3), false)
        window.offer(5, ev(5), true)
        // Giving up only 2..2 releases 3 but stops at the hole at 4, so 5 stays buffered until 4
        // arrives.
        assertEquals(listOf(ev(3)), window.takeEvents(listOf(2..2)))
        assertEquals(3, window.lastDelivered)
        assertEquals(listOf(ev(4), ev(5)), window.offer(4, ev(4), false).frames)
    }

    @Test
    fun overfullBufferIsFlushedPastTheGap() {
        val window = RequestSeqWindow("r2")
        // Seq 1 never arrives, so seqs 2 through MAX_BUFFERED_FRAMES + 1 fill the buffer exactly.
        for (seq in 2..RequestSeqWindow.MAX_BUFFERED_FRAMES + 1) {
            assertEquals(RequestSeqWindow.OfferOutcome.BUFFERED, window.offer(seq, ev(seq), false).outcome)
        }
        // One more frame overflows the buffer, and everything is flushed past the gap. With a
        // limit of 3, seqs 2..4 are buffered, seq 5 arrives, and 4 frames come out with
        // lastDelivered at 5.
        val flushed = window.offer(RequestSeqWindow.MAX_BUFFERED_FRAMES + 2, ev(0), false)
        assertEquals(RequestSeqWindow.OfferOutcome.OVERFLOW_FLUSHED, flushed.outcome)
        assertEquals(RequestSeqWindow.MAX_BUFFERED_FRAMES + 1, flushed.frames.size)
        assertEquals(0, window.bufferedCount)
        assertEquals(RequestSeqWindow.MAX_BUFFERED_FRAMES + 2, window.lastDelivered)
    }
}
