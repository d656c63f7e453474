/*
 * Fades parts of a TextView's text by attaching FadeSpans that scale the paint alpha. setRanges
 * binds the controller to the view's current Spannable and keeps one span per valid requested
 * Fade. updateOpacity is called repeatedly with a timestamp and recomputes each span's opacity
 * from its Fade's progress. Both methods share the remembered spannable and span list.
 */
package unnamed

import android.os.SystemClock
import android.text.Spannable
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import android.widget.TextView

internal class FadingTextController(private val textView: TextView) {

    private var spannable: Spannable? = null
    private var spans: List<FadeSpan> = emptyList()

    internal class FadeSpan(val range: Fade) : CharacterStyle(), UpdateAppearance {
        var opacity: Float = 1f

        override fun updateDrawState(tp: TextPaint) {
            // Scales the alpha the paint already has, so opacity 0.5 turns alpha 255 into 127.
            tp.alpha = (tp.alpha * opacity).toInt()
        }
    }

    fun updateOpacity(now: Long) {
        val spannable = spannable ?: return
        // Stops once the TextView shows different text, since the spans belong to the old
        // spannable.
        if (textView.text !== spannable) return

        for (span in spans) {
            val opacity = span.range.progress(now)
            applyOpacity(spannable, span, opacity)
        }
    }

    private fun applyOpacity(spannable: Spannable, span: FadeSpan, opacity: Float) {
        if (span.opacity == opacity) return
        span.opacity = opacity
        // Re-setting the span at the same range is what lets the TextView notice the changed
        // opacity and redraw.
        spannable.setSpan(span, span.range.from, span.range.to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    fun setRanges(ranges: List<Fade>) {
        val spannable = textView.text as? Spannable ?: return
        val now = SystemClock.uptimeMillis()
        val reused = spannable === this.spannable

        if (!reused) {
            for (span in spans) {
                span.opacity = 1f
            }
            this.spannable = spannable
            spans = emptyList()
        }

        for (existing in spans) {
            val opacity = if (ranges.contains(existing.range)) {
                existing.range.progress(now)
            } else {
                1f
            }
            applyOpacity(spannable, existing, opacity)
        }

        val added = ranges
            .filter {
                it.from >= 0 &&
                    it.to <= spannable.length &&
                    it.to > it.from &&
                    spans.none { span -> span.range == it }
            }
            .map { FadeSpan(it) }

        for (span in added) {
            span.opacity = span.range.progress(now)
            spannable.setSpan(span, span.range.from, span.range.to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Dropped spans stay on the text at full opacity. With none left, updateOpacity does
        // nothing until the next setRanges.
        spans = (spans + added).filter { it.range in ranges }
        if (spans.isEmpty()) {
            this.spannable = null
        }
    }
}
