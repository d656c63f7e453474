/*
 * Draws a titled block: TitleAccentSpan paints a rounded background with an accent bar on the
 * leading edge behind every line of its span, and adds vertical padding in chooseHeight. The title
 * is the first titleLength characters of the span, and the line where it ends gets a small gap
 * below. IconMarginSpan separately draws an icon in the margin of the first line of its own span.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.Spanned
import android.text.style.LeadingMarginSpan
import android.text.style.LineHeightSpan
import kotlin.math.roundToInt

class TitleAccentSpan(
    private val titleLength: Int,
    private val accentColor: Int,
    private val backgroundColor: Int,
) : LeadingMarginSpan, LineHeightSpan {

    private val barWidth = dpToPx(3).toInt()
    private val cornerRadius = dpToPx(6).toInt().toFloat()
    private val textIndent = dpToPx(14).toInt()
    private val topPadding = dpToPx(10).toInt()
    private val bottomGap = dpToPx(4).toInt()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun chooseHeight(
        text: CharSequence,
        start: Int, end: Int,
        spanstartv: Int, v: Int,
        fm: Paint.FontMetricsInt,
    ) {
        val spanned = text as Spanned
        val spanStart = spanned.getSpanStart(this)
        val spanEnd = spanned.getSpanEnd(this)
        if (start == spanStart) {
            fm.top -= topPadding
            fm.ascent -= topPadding
        }
        // Extra space below the last line, or below the line that ends the title
        val extra = when {
            // The span's last line gets topPadding below and takes precedence. Otherwise, the line
            // holding the title's end gets bottomGap. With the span at 0 and titleLength 12, a
            // line covering 0 to 20 gets bottomGap.
            start < spanEnd && end >= spanEnd -> topPadding
            start < spanStart + titleLength && end >= spanStart + titleLength -> bottomGap
            else -> 0
        }
        fm.descent += extra
        fm.bottom += extra
    }

    override fun drawLeadingMargin(
        canvas: Canvas,
        linePaint: Paint,
        x: Int, dir: Int,
        top: Int, baseline: Int, bottom: Int,
        text: CharSequence,
        start: Int, end: Int,
        first: Boolean,
        layout: Layout,
    ) {
        val spanned = text as Spanned
        val spanEnd = spanned.getSpanEnd(this)
        if (start >= spanEnd) return

        val bgLeft: Float
        val bgRight: Float
        // In left-to-right text the block runs from the margin start x to the layout's right edge,
        // and in right-to-left text it runs from 0 to x.
        if (dir > 0) {
            bgLeft = x.toFloat()
            bgRight = layout.width.toFloat()
        } else {
            bgLeft = 0f
            bgRight = x.toFloat()
        }

        val isSpanStart = start == spanned.getSpanStart(this)
        val isLineEnd = layout.getLineEnd(layout.getLineForOffset(start)) >= spanEnd
        // Inner lines stretch the rect by cornerRadius past the line, and the clip hides the
        // overflow. Rounded corners therefore show only at the block's top and bottom, and the
        // lines join seamlessly.
        val bgTop = if (isSpanStart) top.toFloat() else top - cornerRadius
        val bgBottom = if (isLineEnd) bottom.toFloat() else bottom + cornerRadius

        // Background first, then the accent bar clipped to the leading edge
        val sc = canvas.save()
        canvas.clipRect(bgLeft, top.toFloat(), bgRight, bottom.toFloat())
        paint.color = backgroundColor
        canvas.drawRoundRect(bgLeft, bgTop, bgRight, bgBottom, cornerRadius, cornerRadius, paint)
        if (dir > 0) {
            // Redrawing the same rounded rect inside a barWidth-wide clip makes the bar follow the
            // block's rounded corners.
            canvas.clipRect(bgLeft, bgTop, bgLeft + barWidth, bgBottom)
        } else {
            canvas.clipRect(bgRight - barWidth, bgTop, bgRight, bgBottom)
        }
        paint.color = accentColor
        canvas.drawRoundRect(bgLeft, bgTop, bgRight, bgBottom, cornerRadius, cornerRadius, paint)
        // Removes both clips so that later drawing on the canvas is unaffected.
        canvas.restoreToCount(sc)
    }

    override fun getLeadingMargin(first: Boolean): Int = barWidth + textIndent

    class IconMarginSpan(
        private val icon: Drawable,
        private val titleSize: Int,
    ) : LeadingMarginSpan {

        private val iconSize = dpToPx(16).toInt()
        private val iconPadding = dpToPx(6).toInt()

        override fun drawLeadingMargin(
            canvas: Canvas, linePaint: Paint,
            x: Int, dir: Int,
            top: Int, baseline: Int, bottom: Int,
            text: CharSequence, start: Int, end: Int,
            first: Boolean, layout: Layout,
        ) {
            val spanned = text as Spanned
            // Draws only on the first line of its span, so later lines keep an empty margin.
            if (start != spanned.getSpanStart(this)) return

            val left = if (dir > 0) x else x - iconSize
            // Centers the icon on a point 0.35 times titleSize above the baseline. With titleSize
            // 40 and iconSize 16, iconTop = baseline - 22.
            val iconTop = baseline - (titleSize * 0.35f + iconSize / 2.0f).roundToInt()
            icon.setBounds(left, iconTop, left + iconSize, iconTop + iconSize)
            icon.draw(canvas)
        }

        override fun getLeadingMargin(first: Boolean): Int = iconSize + iconPadding
    }
}
