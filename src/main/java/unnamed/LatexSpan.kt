/*
 * Draws a LaTeX string inline in text as a replacement span built with JLatexMathDrawable, and
 * falls back to drawing the raw string when no drawable can be made. getSize and draw both go
 * through obtainDrawable, which caches the drawable for the paint's current text size and color.
 * After one failed build the span stops trying for the rest of its life. getSize sets font metrics
 * so that the formula's baseline sits on the surrounding text baseline.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan
import ru.noties.jlatexmath.JLatexMathDrawable

class LatexSpan(private val latex: String) : ReplacementSpan() {

    private var drawable: JLatexMathDrawable? = null
    /**
     * Once set, it is never cleared, so every later call uses the plain-text fallback.
     */
    private var failed = false
    private var textSize = 0f
    private var color = 0

    private fun obtainDrawable(paint: Paint): JLatexMathDrawable? {
        if (failed) return null
        val currentDrawable = drawable
        // The cache is reused only when both text size and color match; a change in either
        // rebuilds the drawable.
        if (currentDrawable != null && textSize == paint.textSize && color == paint.color) {
            return currentDrawable
        }
        return try {
            JLatexMathDrawable.builder(latex)
                .textSize(paint.textSize)
                .color(paint.color)
                .align(1)
                .build()
                .also {
                    drawable = it
                    textSize = paint.textSize
                    color = paint.color
                }
        } catch (_: Throwable) {
            failed = true
            null
        }
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val drawable = obtainDrawable(paint)
        if (drawable == null) {
            canvas.drawText(latex, x, y.toFloat(), paint)
            return
        }
        val baseline = drawable.icon().baseLine.toInt()
        canvas.save()
        // Puts the drawable's top intrinsicHeight - baseline above y; with height 40, baseline 10
        // and y 100, the top lands at 70, so 30px sit above the text baseline and 10px below it.
        canvas.translate(x, (y - drawable.intrinsicHeight + baseline).toFloat())
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        drawable.draw(canvas)
        canvas.restore()
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        val drawable = obtainDrawable(paint)
        if (drawable == null) {
            // The fallback width rounds the measured text width up to a whole pixel.
            return kotlin.math.ceil(paint.measureText(latex).toDouble()).toInt()
        }
        val baseline = drawable.icon().baseLine.toInt()
        val above = drawable.intrinsicHeight - baseline
        // fm may be null when only the width is requested; ascent and top, and descent and bottom,
        // are set to the same extents.
        fm?.let {
            it.ascent = -above
            it.descent = baseline
            it.top = -above
            it.bottom = baseline
        }
        return drawable.intrinsicWidth
    }
}
