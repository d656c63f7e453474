/*
 * Turns raw markdown into chat items by sanitizing it, splitting it into segments, and converting
 * those segments.
 */
package unnamed

object MarkdownParser {
    /**
     * 解析 raw markdown 并立即转换为聊天项。
     */
    fun parseDocument(markdown: String): List<ChatItemBase> {
        return MarkdownSegmentConverter.convertSegments(
            segments = parseBlocks(markdown)
        )
    }

    fun parseBlocks(markdown: String): List<MarkdownSegment> {
        // Blank input skips sanitizing and yields no segments.
        if (markdown.isBlank()) {
            return emptyList()
        }
        val sanitized = MarkdownSanitizer.sanitize(markdown, false)
        return MarkdownSegmenter(sanitized).parseSegments()
    }
}
