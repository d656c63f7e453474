package unnamed

import com.galnetra.work.aichat.model.ChatItem

/** An MCP tool call of an answer: its title and the call's text output (empty: nothing to expand). */
class McpCallItem(
    val title: String,
    val content: String
) : ChatItem()
