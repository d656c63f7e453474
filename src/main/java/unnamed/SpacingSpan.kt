/*
 * Reserves extra vertical space without drawing anything. getSize gives the span zero width and
 * deepens the line's descent and bottom by spacingDp, converted with dpToPx, so the line is taller
 * by that amount.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

/**
 * 行间距
 */
class SpacingSpan(private val spacingDp: Int) : ReplacementSpan() {
    override fun getSize(
            paint: Paint,
            text: CharSequence,
            start: Int,
            end: Int,
            fm: Paint.FontMetricsInt?
    ): Int {
        // Font metrics are null when the layout only measures width; then nothing is added.
        fm?.let {
            val extraSpacing = spacingDp.dpToPx.toInt()
            it.descent += extraSpacing
            it.bottom += extraSpacing
        }

        return 0
    }


    /**
     * Left empty on purpose, since the span only adds space.
     */
    override fun draw(
            canvas: Canvas,
            text: CharSequence,
            start: Int,
            end: Int,
            x: Float,
            top: Int,
            y: Int,
            bottom: Int,
            paint: Paint
    ) {
    }
}
