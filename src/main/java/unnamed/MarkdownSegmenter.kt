package unnamed

import com.galnetra.work.aichat.components.markdown.SegmentType

/**
 * Cuts sanitized markdown into block segments: fenced code (mermaid and widget apart), `$$` math blocks,
 * `:::slot[id]` lines, pipe tables, lone images, GitHub alerts, follow-ups and plain text.
 */
class MarkdownSegmenter(private val markdown: String, private val isStreaming: Boolean = false) {

    companion object {
        private val FENCE_OPEN = Regex("^[ \\t]*(`{3,}|~{3,})[ \\t]*([^`\\s]*).*$")
        private val SLOT_LINE = Regex("^[ \\t]*:::slot\\[([^\\]]+)\\][ \\t]*$")
        private val IMAGE_LINE = Regex("^[ \\t]*!\\[[^\\]]*\\]\\(([^)\\s]+)(?:\\s+\"[^\"]*\")?\\)[ \\t]*$")
        private val TABLE_DELIMITER = Regex("^[ \\t]*\\|?[ \\t]*:?-{3,}:?[ \\t]*(\\|[ \\t]*:?-{3,}:?[ \\t]*)*\\|?[ \\t]*$")
        private val ALERT_START = Regex("^[ \\t]*>[ \\t]*\\[!(NOTE|TIP|IMPORTANT|WARNING|CAUTION)\\][ \\t]*$", RegexOption.IGNORE_CASE)

        fun segment(markdown: String, isStreaming: Boolean = false): List<MarkdownSegment> =
            MarkdownSegmenter(markdown, isStreaming).parseSegments()
    }

    private val segments = mutableListOf<MarkdownSegment>()
    private val text = StringBuilder()

    fun parseSegments(): List<MarkdownSegment> {
        val source = if (isStreaming) FollowUpParser.trimPartialFollowUp(markdown) else markdown
        val lines = source.split("\n")
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val fence = FENCE_OPEN.find(line)
            when {
                fence != null -> {
                    val marker = fence.groupValues[1]
                    val language = fence.groupValues[2]
                    var end = i + 1
                    while (end < lines.size && !isFenceClose(lines[end], marker)) end++
                    // An unclosed fence runs to the end: while streaming the rest is still arriving.
                    val body = lines.subList(i + 1, minOf(end, lines.size)).joinToString("\n")
                    if (language.equals("mermaid", ignoreCase = true)) {
                        add(MarkdownSegment(SegmentType.MERMAID, body))
                    } else if (language.equals("widget", ignoreCase = true)) {
                        // A widget is complete once its fence is closed.
                        add(MarkdownSegment(SegmentType.WIDGET, body, mapOf("completed" to (end < lines.size).toString())))
                    } else {
                        val meta = if (language.isEmpty()) emptyMap() else mapOf("language" to language)
                        add(MarkdownSegment(SegmentType.CODE_BLOCK, body, meta))
                    }
                    i = end + 1
                }
                line.trim() == "$$" || (line.trim().startsWith("$$") && !line.trim().endsWith("$$")) -> {
                    val first = line.trim().removePrefix("$$")
                    var end = i + 1
                    while (end < lines.size && !lines[end].trim().endsWith("$$")) end++
                    val body = StringBuilder(first)
                    for (j in i + 1..minOf(end, lines.size - 1)) {
                        if (body.isNotEmpty()) body.append('\n')
                        body.append(if (j == end) lines[j].trim().removeSuffix("$$") else lines[j])
                    }
                    add(MarkdownSegment(SegmentType.MATH_BLOCK, body.toString()))
                    i = end + 1
                }
                line.trim().length > 4 && line.trim().startsWith("$$") && line.trim().endsWith("$$") -> {
                    add(MarkdownSegment(SegmentType.MATH_BLOCK, line.trim().removeSurrounding("$$")))
                    i++
                }
                SLOT_LINE.matches(line) -> {
                    val slotId = SLOT_LINE.find(line)!!.groupValues[1].trim()
                    add(MarkdownSegment(SegmentType.SLOT, "", mapOf("slotId" to slotId)))
                    i++
                }
                IMAGE_LINE.matches(line) -> {
                    add(MarkdownSegment(SegmentType.IMAGE, line.trim(), mapOf("url" to IMAGE_LINE.find(line)!!.groupValues[1])))
                    i++
                }
                line.contains('|') && i + 1 < lines.size && TABLE_DELIMITER.matches(lines[i + 1]) -> {
                    var end = i + 2
                    while (end < lines.size && lines[end].contains('|') && lines[end].isNotBlank()) end++
                    add(MarkdownSegment(SegmentType.TABLE, lines.subList(i, end).joinToString("\n")))
                    i = end
                }
                ALERT_START.matches(line) -> {
                    val kind = ALERT_START.find(line)!!.groupValues[1].uppercase()
                    var end = i + 1
                    while (end < lines.size && lines[end].trimStart().startsWith(">")) end++
                    val body = lines.subList(i + 1, end).joinToString("\n") { it.trimStart().removePrefix(">").trimStart() }
                    add(MarkdownSegment(SegmentType.GITHUB_ALERT, body, mapOf("kind" to kind)))
                    i = end
                }
                else -> {
                    if (text.isNotEmpty()) text.append('\n')
                    text.append(line)
                    i++
                }
            }
        }
        flushText()
        return segments
    }

    private fun isFenceClose(line: String, marker: String): Boolean {
        val trimmed = line.trim()
        return trimmed.length >= marker.length && trimmed.all { it == marker[0] }
    }

    private fun add(segment: MarkdownSegment) {
        flushText()
        segments.add(segment)
    }

    /** Pending text goes through the follow-up parser, which splits off follow-up blocks. */
    private fun flushText() {
        if (text.isEmpty()) return
        val pending = text.toString()
        text.setLength(0)
        if (pending.isBlank()) return
        segments.addAll(FollowUpParser.parseSegments(pending))
    }
}
