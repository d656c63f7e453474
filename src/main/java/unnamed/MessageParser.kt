/*
 * Splits a copy string into plain and highlighted segments. {ts1} tags are removed, and text
 * inside **bold** or {braces} is highlighted. When no markup is present, the first
 * case-insensitive occurrence of count is highlighted instead. Empty segments are dropped at the
 * end.
 */
package unnamed

object MessageParser {
    private val boldPattern = Regex("\\*\\*([^*]+)\\*\\*")
    private val bracePattern = Regex("\\{([^{}]+)\\}")

    fun parse(raw: String, count: String?): List<AccioWorkDynamicCopyTextSegment> {
        var content = raw.replace("{ts1}", "").replace("{/ts1}", "")
        // Rewrite **bold** markup as {braced} markup so both are split the same way below
        content = boldPattern.replace(content) { match ->
            "{${match.groupValues[1]}}"
        }

        val segments = mutableListOf<AccioWorkDynamicCopyTextSegment>()
        var index = 0
        val matches = bracePattern.findAll(content)

        for (match in matches) {
            if (index < match.range.first) {
                segments += AccioWorkDynamicCopyTextSegment(content.substring(index, match.range.first), false)
            }
            segments += AccioWorkDynamicCopyTextSegment(match.groupValues[1], true)
            // Resumes after the closing brace, so "Got {3} items" yields "Got " (plain), "3"
            // (highlighted) and " items" (plain).
            index = match.range.last + 1
        }

        if (index < content.length) {
            segments += AccioWorkDynamicCopyTextSegment(content.substring(index), false)
        }

        val hasHighlighted = segments.any { segment -> segment.highlighted }
        if (!hasHighlighted && !count.isNullOrEmpty()) {
            // The match ignores case, and the highlighted segment takes its text from count rather
            // than from content. For "Saved 5 files" with count "5", the result is "Saved ", "5"
            // and " files".
            val highlightIndex = content.indexOf(count, 0, true)
            if (highlightIndex >= 0) {
                segments.clear()
                if (highlightIndex > 0) {
                    segments += AccioWorkDynamicCopyTextSegment(content.substring(0, highlightIndex), false)
                }
                segments += AccioWorkDynamicCopyTextSegment(count, true)
                val tailStart = highlightIndex + count.length
                if (tailStart < content.length) {
                    segments += AccioWorkDynamicCopyTextSegment(content.substring(tailStart), false)
                }
            }
        }

        return segments.filter { segment -> segment.text.isNotEmpty() }
    }
}
