package unnamed

import com.galnetra.work.aichat.model.ChatItem

/** A tool line of an answer: the tool's name and what it did. */
class ToolLineItem(
    val name: String,
    val desc: String
) : ChatItem()
