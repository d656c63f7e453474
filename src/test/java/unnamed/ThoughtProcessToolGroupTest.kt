/*
 * Runs ContentCompactor.compactInputs over two file tool calls, a finished read and an unfinished
 * grep. It checks the single aggregate group that comes out and the title ToolLabelFormatter gives
 * that group. The en qualifier makes the titles come from the English resources.
 */
package unnamed

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J061: the thought process folds a round's file tool calls into one group and titles it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en")
class ThoughtProcessToolGroupTest {

    private val read = PlaceholderChatItem()
    private val grep = PlaceholderChatItem()
    private val inputs = listOf(
        ContentCompactor.ContentItem.Tool("read", mapOf("path" to "a.txt"), listOf(read), stableId = "c1", finished = true),
        ContentCompactor.ContentItem.Tool("grep", mapOf("pattern" to "x"), listOf(grep), stableId = "c2"),
    )

    @Test
    fun streamingFileCallsShowAsOneRunningGroup() {
        val context = RuntimeEnvironment.getApplication() as Context
        // With roundStreaming true and no content after the calls, the two calls fold into one
        // running group.
        val group = ContentCompactor.compactInputs(inputs, roundStreaming = true).single() as ToolAggregateGroupItem
        assertEquals(listOf("c1", "c2"), group.calls.map { it.id })
        assertTrue(group.running)
        // Index 1 points at grep, the call still unfinished, which findLastUnfinishedCall also
        // returns.
        assertEquals(1, group.activeDetailIndex)
        assertEquals("grep", group.findLastUnfinishedCall()?.name)
        assertEquals("Working with files…",
            ToolLabelFormatter.describeCalls(context, group.toolNames, group.calls, group.running, group.lastToolArgs))

        // Text after the calls closes the group; an empty streaming text leaves a hidden placeholder.
        val closed = ContentCompactor.compactInputs(inputs + ContentCompactor.ContentItem.Content(emptyList()), true)
        assertTrue(!(closed[0] as ToolAggregateGroupItem).running && closed[1] is HiddenItem)
        // When running is passed as false while grep is still unfinished, the title reports that
        // execution is incomplete.
        assertEquals("Tool execution incomplete",
            ToolLabelFormatter.describeCalls(context, group.toolNames, group.calls, false, group.lastToolArgs))
    }
}
