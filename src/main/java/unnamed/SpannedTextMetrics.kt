package unnamed

import android.text.Spanned
import android.text.style.ReplacementSpan
import java.text.BreakIterator

/** Measures rendered markdown for the typewriter: where its visible text ends and where a cursor may stop. */
object SpannedTextMetrics {

    /** The end of the text without its trailing white space (line breaks after a paragraph show nothing). */
    fun findVisibleEnd(text: Spanned): Int {
        var end = text.length
        while (end > 0 && text[end - 1].isWhitespace()) end--
        return end
    }

    /**
     * The offsets a typewriter cursor may stop at: 0, each character (grapheme) start, and the
     * length. A replacement span (an inline image or chip) is one step, never cut in two.
     */
    fun getCharacterOffsets(text: Spanned): IntArray {
        val atomic = text.getSpans(0, text.length, ReplacementSpan::class.java)
            .map { text.getSpanStart(it) to text.getSpanEnd(it) }
        val out = ArrayList<Int>()
        out.add(0)
        val it = BreakIterator.getCharacterInstance()
        it.setText(text.toString())
        var pos = it.next()
        while (pos != BreakIterator.DONE) {
            if (atomic.none { (s, e) -> pos in (s + 1) until e }) out.add(pos)
            pos = it.next()
        }
        if (out.last() != text.length) out.add(text.length)
        return out.toIntArray()
    }
}
