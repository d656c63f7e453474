/*
 * Single-line medium-weight label that shifts its drawing so the visible glyphs, rather than the
 * font's ascent and descent, sit in the vertical centre.
 */
package com.galnetra.work.home.promotions

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.Gravity
import android.widget.TextView
import unnamed.FontManager

private class TaskCenteredLabel(context: Context, value: String, size: Float) : TextView(context) {
    private val glyphBounds = Rect()

    init {
        text = value
        textSize = size
        typeface = FontManager.getMediumTypeface()
        includeFontPadding = false
        gravity = Gravity.CENTER_VERTICAL
        isSingleLine = true
    }

    // Centres the actual glyph bounds of a single line vertically, rather than the font metrics.
    public override fun onDraw(canvas: Canvas) {
        val value = layout
        // With no layout yet, more than one line, or empty glyph bounds such as blank text, the
        // label draws normally.
        if (value == null || value.lineCount != 1) return super.onDraw(canvas)
        val text = value.text.toString()
        paint.getTextBounds(text, 0, text.length, glyphBounds)
        if (glyphBounds.isEmpty) return super.onDraw(canvas)
        val centre = paddingTop + (height - paddingTop - paddingBottom) / 2f
        // Bounds are relative to the baseline. For example, height 60, no padding, baseline 44 and
        // bounds -20..0 give a glyph centre of 34, so the canvas moves up 4 px.
        val glyphCentre = baseline + glyphBounds.exactCenterY()
        val saved = canvas.save()
        canvas.translate(0f, centre - glyphCentre)
        super.onDraw(canvas)
        canvas.restoreToCount(saved)
    }
}
