/*
 * Draws the bullet of an unordered-list item as a circle of radius 6, centred vertically on the
 * line. The bullet is outlined at level 1 and deeper and filled at level 0 or below. Its x comes
 * from LeadingMarginCalculator, given the line's leading margin, a padding of 30 and the radius.
 * The paint's style is saved first and put back after drawing, so the change does not carry over
 * to whatever draws with that Paint next.
 */
package com.galnetra.work.aichat.components.markdown.items.text.style

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import com.galnetra.android.markdown.span.UnorderedListSpan
import unnamed.LeadingMarginCalculator

class WorkUnorderedListSpan(val level: Int, val markerColor: Int) : UnorderedListSpan(level, markerColor) {

    override fun drawMarker(canvas: Canvas,
                                paint: Paint,
                                x: Int,
                                dir: Int,
                                top: Int,
                                baseline: Int,
                                bottom: Int,
                                text: CharSequence,
                                start: Int,
                                end: Int,
                                first: Boolean,
                                layout: Layout) {
        val style = paint.style
        if (level >= 1) {
            paint.style = Paint.Style.STROKE
        } else {
            paint.style = Paint.Style.FILL
        }

        val leadingMargin = resolveLineLeadingMargin(text, start, end, first)
        val radius = 6f

        val drawPadding = 30f
        val drawX = LeadingMarginCalculator.resolveLeadingMarginWithRadius(leadingMargin.toFloat(), drawPadding, radius)
        // Integer division happens before the conversion: with top 10 and bottom 45 the centre is
        // 27, not 27.5.
        val drawY = ((top + bottom) / 2).toFloat()
        canvas.drawCircle(drawX, drawY, radius, paint)
        // Restores the style read before drawing, whichever branch changed it.
        paint.style = style
    }

    /**
     * Returns a fresh span with the same level and colour.
     */
    fun copyForView(): WorkUnorderedListSpan {
        return WorkUnorderedListSpan(level, markerColor)
    }
}
