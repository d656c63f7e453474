package unnamed

import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.ToolCallSpec

/** Which rows are the same tool-call row, and how their tool calls merge. */
object ToolCallMatcher {
    /** Same role and same merge key (tool call id, tool call set, unique / server / client id). */
    fun matches(existing: ChatMessage, incoming: ChatMessage): Boolean =
        existing.role == incoming.role && existing.mergeKey == incoming.mergeKey

    /** Calls of both rows by id, in first-seen order; an incoming call replaces a stored one. */
    fun mergeToolCalls(existing: ChatMessage, incoming: ChatMessage): List<ToolCallSpec>? {
        val old = existing.toolCalls
        val new = incoming.toolCalls
        if (old.isNullOrEmpty()) return new ?: old
        if (new.isNullOrEmpty()) return old
        val merged = LinkedHashMap<String, ToolCallSpec>()
        old.forEach { merged[it.id] = it }
        new.forEach { merged[it.id] = it }
        return merged.values.toList()
    }
}
