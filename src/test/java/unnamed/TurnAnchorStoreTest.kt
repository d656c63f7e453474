package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test

/** The anchors of one turn, marked under request ids that share their first and last parts, are kept together. */
class TurnAnchorStoreTest {
    @Test
    fun requestIdsWithTheSameFirstAndLastPartsShareTheirAnchors() {
        TurnAnchorStore.clear()
        TurnAnchorStore.markWsSend("AI_AccioWork_42_1000", 1000L)
        TurnAnchorStore.markFirstContent("AI_Work_42_1000", 2500L)

        val anchors = TurnAnchorStore.getAnchors("AI_AccioWork_42_1000")!!
        assertEquals(1000L, anchors.wsSendAt)
        assertEquals(2500L, anchors.firstContentAt)
    }
}
