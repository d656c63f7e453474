package unnamed

import com.galnetra.work.aichat.components.markdown.SegmentType

/**
 * meta defaults to empty, so segments without attributes need no map.
 */
data class MarkdownSegment(
    val type: SegmentType,
    val content: String,
    val meta: Map<String, String> = emptyMap()
)
