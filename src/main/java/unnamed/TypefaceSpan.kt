package unnamed

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * A span that sets the text typeface to the provided [Typeface].
 */
internal class TypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.typeface = typeface
    }

    /**
     * The typeface is set for measuring too, so widths and line breaks match the drawn text.
     */
    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.typeface = typeface
    }
}
