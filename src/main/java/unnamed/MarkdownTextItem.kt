/*
 * Holds a markdown reply as raw text plus rendered spans. A visible end and a list of fades drive
 * partial display. Plain text and segment bounds are derived lazily from the rendered text.
 */
package unnamed

import android.text.Spanned
import com.galnetra.work.aichat.model.ChatItem

data class MarkdownTextItem(
    val rawText: String,
    val renderText: Spanned = RichTextRenderer.toSpanned(rawText),
    val visibleEnd: Int = renderText.length,
    val fades: List<Fade> = emptyList(),
    val tablePrefix: String? = null,
) : ChatItem() {
    override val cardType = "markdown_text"
    override val cardSource = "reply"

    val plainText: String by lazy {
        renderText.subSequence(0, SpannedTextMetrics.findVisibleEnd(renderText)).toString()
    }

    val segmentBounds: IntArray by lazy {
        SpannedTextMetrics.getCharacterOffsets(renderText)
    }

    fun withVisibleEnd(visibleEnd: Int, fades: List<Fade> = emptyList()): MarkdownTextItem {
        // Returns the same instance when nothing changed. Otherwise it copies and carries over
        // itemContext and the render keys, because copy() only copies constructor properties.
        if (this.visibleEnd == visibleEnd && this.fades == fades) return this
        return copy(visibleEnd = visibleEnd, fades = fades).also { copied ->
            copied.itemContext = itemContext
            copied.renderKey = renderKey
            copied.renderSourceKey = renderSourceKey
        }
    }
}
