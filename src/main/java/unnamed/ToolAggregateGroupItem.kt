/*
 * Chat card grouping several tool calls under one render key. It keeps child items in step with
 * its own context and reports the newest call still running.
 */
package unnamed

import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.aichat.model.ItemContext

data class ToolAggregateGroupItem(
    val toolItems: List<ChatItem2>,
    val toolNames: List<String>,
    val lastToolArgs: Map<String, Any?>?,
    val running: Boolean,
    val stableKey: String = toolNames.firstOrNull().orEmpty(),
    val calls: List<ProcessToolCall> = emptyList(),
    val special: Boolean = false,
    val activeDetailIndex: Int = -1,
    val detailCallIndexes: List<Int?> = emptyList()
) : ChatItem() {
    /**
     * stableKey defaults to the first tool name or empty, e.g. toolNames ["search"] gives
     * "tool_aggregate:search".
     */
    init {
        renderKey = "tool_aggregate:$stableKey"
    }

    override val cardType: String = "tool_aggregate_group"
    override val cardSource: String = "cot"

    /**
     * Setting the context also pushes it to each child that is a ChatItem; other children are
     * skipped.
     */
    override var itemContext: ItemContext
        get() = super.itemContext
        set(value) {
            super.itemContext = value
            toolItems.filterIsInstance<ChatItem>().forEach {
                it.itemContext = value
            }
        }

    /**
     * Returns null whenever running is false, even if calls has unfinished entries; otherwise the
     * last unfinished call or null.
     */
    fun findLastUnfinishedCall(): ProcessToolCall? {
        if (!running) return null
        return calls.lastOrNull { !it.finished }
    }
}
