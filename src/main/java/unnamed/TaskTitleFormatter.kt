package unnamed

/**
 * Task title pushed by the agent for the chat screen's title bar, as one trimmed line; null (keep
 * the current title) when the title is blank.
 */
object TaskTitleFormatter {
    fun format(title: String?): String? = ChatTitleFormatter.format(title)
}
