package unnamed

import com.galnetra.work.sdk.aichat.model.ToolProgressEntry

/**
 * Progress frames of each tool call, per conversation, and the order tool calls were first seen
 * in (the "tool_order" of their result rows).
 */
object ToolProgressStore {
    private val lock = Any()
    private val entries = mutableMapOf<String, MutableMap<String, MutableList<ToolProgressEntry>>>()
    private val messageIds = mutableMapOf<String, String>()
    private val order = mutableMapOf<String, Int>()

    fun record(conversationId: String, entry: ToolProgressEntry, messageId: String?) {
        synchronized(lock) {
            order.getOrPut(entry.toolCallId) { order.size }
            entries.getOrPut(conversationId) { mutableMapOf() }
                .getOrPut(entry.toolCallId) { mutableListOf() }
                .add(entry)
            if (!messageId.isNullOrBlank()) messageIds[entry.toolCallId] = messageId
        }
    }

    /** The position of [toolCallId] among the tool calls seen so far; a new one goes last. */
    fun orderOf(toolCallId: String): Int = synchronized(lock) { order.getOrPut(toolCallId) { order.size } }

    fun entriesOf(conversationId: String): Map<String, List<ToolProgressEntry>> =
        synchronized(lock) { entries[conversationId]?.mapValues { it.value.toList() } ?: emptyMap() }
}
