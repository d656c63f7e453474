/*
 * One markdown segment: its SegmentType, text body, and string metadata that is empty unless
 * given.
 */
package unnamed

import com.galnetra.work.aichat.components.markdown.SegmentType

data class MarkdownSegment(
    val type: SegmentType,
    val body: String,
    val metaMap: Map<String, String> = emptyMap()
)
