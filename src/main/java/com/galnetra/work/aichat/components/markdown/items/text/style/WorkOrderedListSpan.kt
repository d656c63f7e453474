/*
 * Draws the number marker of an ordered-list item and sets the item's leading margin so that its
 * text starts after that marker. The marker string is built once at construction from level and
 * pointIndex. getLeadingMargin passes that string, the inherited margin and an end padding of 30
 * to LeadingMarginCalculator, then stores the result in cachedLeadingMargin. drawMarker measures
 * the same string with the line's paint and gets its x from LeadingMarginCalculator, then draws it
 * on the line's baseline.
 */
package com.galnetra.work.aichat.components.markdown.items.text.style

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import com.galnetra.android.markdown.span.OrderedListSpan
import unnamed.LeadingMarginCalculator
import unnamed.ListMarkerFormatter

class WorkOrderedListSpan(
    val level: Int,
    val markerColor: Int,
    val pointIndex: Int
) : OrderedListSpan(level, markerColor, pointIndex) {

    /**
     * 序号文本：按层级选择不同的序号格式
     */
    val markerText: String = when {
        // Level 1 passes pointIndex to the formatter unchanged.
        level == 1 -> ListMarkerFormatter.formatLevelOne(pointIndex) + "."
        // Level 2 and deeper pass pointIndex - 1, so item 1 reaches formatLevelTwo as 0. Levels
        // below 1 fall through to plain digits, such as "3.".
        level >= 2 -> ListMarkerFormatter.formatLevelTwo(pointIndex - 1) + "."
        else -> "$pointIndex."
    }

    override fun drawMarker(
        canvas: Canvas,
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
        layout: Layout
    ) {
        val leadingMargin = resolveLineLeadingMargin(text, start, end, first)
        // The marker is measured with the paint given for this line, so the width follows that
        // line's text size.
        val textWidth = paint.measureText(markerText)

        // This has the same value as the paddingEnd used in getLeadingMargin, so both calculator
        // calls get the same padding.
        val drawPaddingEnd = 30f
        val drawX = LeadingMarginCalculator.resolveLeadingMarginWithMarker(
            leadingMargin.toFloat(),
            drawPaddingEnd,
            textWidth
        )

        canvas.drawText(
            markerText,
            drawX,
            baseline.toFloat(),
            paint
        )
    }

    override fun getLeadingMargin(first: Boolean): Int {
        val leadingMargin = super.getLeadingMargin(first)
        val paddingEnd = 30
        // The result is kept in the inherited cachedLeadingMargin as well as being returned.
        cachedLeadingMargin = LeadingMarginCalculator.resolveLeadingMarginForText(leadingMargin, paddingEnd, markerText)
        return cachedLeadingMargin
    }

    /**
     * Builds a new span from the same level, colour and index, so the copy shares no drawing state
     * with this one.
     */
    fun copyForView(): WorkOrderedListSpan {
        return WorkOrderedListSpan(level, markerColor, pointIndex)
    }
}
