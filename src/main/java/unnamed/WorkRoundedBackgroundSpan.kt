/*
 * Replaces a run of text with the same text at 0.875 of the surrounding size, padded on each side
 * that has an edge. getSize stores the width that drawRoundedRect later uses, so it must run
 * before the background is drawn. draw paints only the text; the background comes from a separate
 * drawBackgroundAt call. The edge flags let a split run pad and round only its outer ends.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.style.ReplacementSpan

import androidx.annotation.ColorInt

import com.galnetra.android.app.R
import com.alibaba.intl.android.header.utils.ScreenUtils

class WorkRoundedBackgroundSpan(
    private val hasStartEdge: Boolean = true,
    private val hasEndEdge: Boolean = true,
    @ColorInt private val backgroundColor: Int = AppUtils.getColorSafe(R.color.accio_surface_3),
    @ColorInt private val textColor: Int = AppUtils.getColorSafe(R.color.work_on_body)
) : ReplacementSpan() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var width = 0

    override fun getSize(
        spanPaint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fontMetricsInt: Paint.FontMetricsInt?
    ): Int {
        paint.textSize = spanPaint.textSize * legacyTextScale
        // Each present edge adds padding plus edge spacing. With 40px of text, 10px padding and
        // 4px spacing, both edges give 40 + 14 + 14 = 68.
        width = paint.measureText(text, start, end).toInt() + getLeadingSpace() + getTrailingSpace()
        return width
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        spanPaint: Paint
    ) {
        paint.textSize = spanPaint.textSize * legacyTextScale
        val originalMetrics = spanPaint.fontMetrics
        val metrics = paint.fontMetrics
        // originalY is the vertical center of the surrounding text. The baseline is shifted so the
        // scaled text's center lands there.
        val originalY = y + (originalMetrics.ascent + originalMetrics.descent) / 2f

        paint.color = textColor
        // Text alpha is scaled by the span paint's alpha: opaque text under paint alpha 128 draws
        // at 128.
        paint.alpha = (Color.alpha(textColor) * spanPaint.alpha / 255f).toInt()
        val baseline = originalY - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(text, start, end, x + getLeadingSpace(), baseline, paint)
    }

    fun drawBackgroundAt(canvas: Canvas, x: Float, baseline: Int, originalPaint: Paint) {
        val metrics = originalPaint.fontMetrics
        val centerY = baseline + (metrics.ascent + metrics.descent) / 2f
        paint.color = backgroundColor
        drawRoundedRect(canvas, x, centerY)
    }

    fun drawRoundedRect(canvas: Canvas, x: Float, centerY: Float) {
        // The background is inset by edgeSpacing on each present edge, which leaves the padding
        // between it and the text. Its height is a fixed 20dp around centerY, whatever the text
        // size.
        val left = x + if (hasStartEdge) edgeSpacing else 0
        val right = x + width - if (hasEndEdge) edgeSpacing else 0
        val rect = RectF(left, centerY - halfHeight, right, centerY + halfHeight)

        if (hasStartEdge && hasEndEdge) {
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
            return
        }

        // Radii come in pairs for the top-left, top-right, bottom-right and bottom-left corners.
        // The start edge rounds the left corners and the end edge rounds the right ones.
        val radii = floatArrayOf(
            if (hasStartEdge) cornerRadius else 0f,
            if (hasStartEdge) cornerRadius else 0f,
            if (hasEndEdge) cornerRadius else 0f,
            if (hasEndEdge) cornerRadius else 0f,
            if (hasEndEdge) cornerRadius else 0f,
            if (hasEndEdge) cornerRadius else 0f,
            if (hasStartEdge) cornerRadius else 0f,
            if (hasStartEdge) cornerRadius else 0f
        )
        val path = Path()
        path.addRoundRect(rect, radii, Path.Direction.CW)
        canvas.drawPath(path, paint)
    }

    private fun getLeadingSpace(): Int {
        return if (hasStartEdge) padding + edgeSpacing else 0
    }

    private fun getTrailingSpace(): Int {
        return if (hasEndEdge) padding + edgeSpacing else 0
    }

    /**
     * The copy's width is 0 until getSize runs on it.
     */
    fun copy(): WorkRoundedBackgroundSpan {
        return WorkRoundedBackgroundSpan(hasStartEdge, hasEndEdge, backgroundColor, textColor)
    }

    companion object {
        private const val legacyTextScale = 0.875f
        val cornerRadius = ScreenUtils.dp2pixel(5f)
        val halfHeight = ScreenUtils.dp2pixel(10f)
        val padding = ScreenUtils.dp2px(5f)
        val edgeSpacing = ScreenUtils.dp2px(2f)
    }
}
