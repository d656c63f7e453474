package unnamed

/**
 * Title of the chat screen from a conversation title or its first question: one line (runs of
 * white space, line breaks included, become one space), trimmed; null when nothing is left.
 */
object ChatTitleFormatter {
    private val WHITESPACE = Regex("\\s+")

    fun format(content: String?): String? =
        content?.replace(WHITESPACE, " ")?.trim()?.takeIf { it.isNotEmpty() }
}
