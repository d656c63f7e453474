/*
 * Binds one ProcessMemberView to several items in turn and checks the keys of its anchors and
 * whether its presentation shimmers. A running special tool group yields the member key plus one
 * tool anchor per call. A reasoning item yields a body anchor only while it runs. Each rebind
 * replaces the anchor list rather than adding to it.
 */
package com.galnetra.work.aichat.components.reasoning

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.ProcessToolCall
import unnamed.ReasoningItem
import unnamed.ToolAggregateGroupItem

/** A thought-process entry: a special tool group lists its calls keyed by id or index; reasoning shows its text while running. */
@RunWith(RobolectricTestRunner::class)
class ProcessMemberViewTest {

    @Test
    fun specialToolGroupListsCallsAndRunningReasoningShowsBody() {
        val view = ProcessMemberView(RuntimeEnvironment.getApplication(), "m")
        view.bind(
            ToolAggregateGroupItem(
                toolItems = emptyList(), toolNames = listOf("web_search", "web_search"), lastToolArgs = null,
                running = true, special = true,
                calls = listOf(ProcessToolCall("a", "web_search", null, true), ProcessToolCall("", "web_search", null, false)),
            ),
            keepReasoningExpanded = false,
        )
        // A call's key uses its id when the id is non-empty and its index otherwise. So "a" gives
        // m:tool:a, and the second call's empty id gives m:tool:1.
        assertEquals(listOf("m", "m:tool:a", "m:tool:1"), view.anchors.map { it.first })
        assertTrue(view.presentation.shimmering)

        view.bind(ReasoningItem("weighing suppliers", running = true, stableKey = "r"), keepReasoningExpanded = false)
        assertEquals(listOf("m", "m:body"), view.anchors.map { it.first })
        view.bind(ReasoningItem("weighing suppliers", running = false, stableKey = "r"), keepReasoningExpanded = false)
        // Once the reasoning stops, with keepReasoningExpanded false, the body anchor is gone and
        // shimmering ends.
        assertEquals(listOf("m"), view.anchors.map { it.first })
        assertFalse(view.presentation.shimmering)
    }
}
