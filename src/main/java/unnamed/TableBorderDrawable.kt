/*
 * Paints a markdown table's header fill and grid from the row heights and column widths in
 * MdTableLayout. draw fills the header, draws separators between rows and between columns, and can
 * finish with a rounded outer border. Alpha and color filter changes apply to all three paints.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.markdown.items.table.MdTableLayout
import kotlin.math.floor
import kotlin.math.min

internal class TableBorderDrawable(
    private val tableLayout: MdTableLayout,
    private val drawOuterBorder: Boolean = true,
) : Drawable() {
    private val borderColor = AppUtils.getColorSafe(R.color.work_outline_medium)
    private val surfaceColor = AppUtils.getColorSafe(R.color.work_surface_soft)
    /**
     * Rounded down to whole pixels so that snapToPixel can line the stroke up with pixel edges.
     */
    private val strokeWidth = AppUtils.dpToPx(1).toInt().toFloat()
    private val cornerRadius = AppUtils.dpToPx(8)
    private val clipPath = Path()
    private val headerRect = RectF()
    private val tableRect = RectF()

    private val outerPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = this@TableBorderDrawable.strokeWidth.toFloat()
            color = borderColor
        }

    private val innerPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = this@TableBorderDrawable.strokeWidth.toFloat()
            color = borderColor
        }

    private val fillPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = surfaceColor
        }

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        // With an outer border, every edge moves in by half the stroke so the stroke stays inside
        // bounds; a 2px stroke gives a 1px inset.
        val inset = if (drawOuterBorder) strokeWidth / 2f else 0f
        val left = bounds.left + inset
        val top = bounds.top + inset
        val right = bounds.right - inset
        val bottom = bounds.bottom - inset

        val rowHeights = tableLayout.rowHeights
        if (tableLayout.hasHeader && rowHeights.isNotEmpty()) {
            // Capped at the bottom edge, so a first row taller than the bounds cannot paint past
            // them.
            val headerBottom = min(top + rowHeights[0], bottom)
            headerRect.set(left, top, right, headerBottom)
            if (drawOuterBorder) {
                clipPath.reset()
                // The top corners match the border radius; the bottom corners are rounded only
                // when the header is the only row, so the fill stays inside the outer border.
                val bottomCr =
                    if (tableLayout.tableRowCount == 1) cornerRadius else 0f
                clipPath.addRoundRect(
                    headerRect,
                    floatArrayOf(
                        cornerRadius,
                        cornerRadius,
                        cornerRadius,
                        cornerRadius,
                        bottomCr,
                        bottomCr,
                        bottomCr,
                        bottomCr,
                    ),
                    Path.Direction.CW,
                )
                canvas.drawPath(clipPath, fillPaint)
            } else {
                canvas.drawRect(left, top, right, headerBottom, fillPaint)
            }
        }

        var y = top
        // A separator follows every row but the last, at the running sum of heights, so rowHeights
        // needs at least tableRowCount - 1 entries.
        for (i in 0 until tableLayout.tableRowCount - 1) {
            y += rowHeights[i]
            val lineY = snapToPixel(y)
            canvas.drawLine(left, lineY, right, lineY, innerPaint)
        }

        val columnWidths = tableLayout.columnWidths
        var x = left
        // Vertical separators follow the same rule, so columnWidths needs at least
        // tableColumnCount - 1 entries.
        for (i in 0 until tableLayout.tableColumnCount - 1) {
            x += columnWidths[i]
            val lineX = snapToPixel(x)
            canvas.drawLine(lineX, top, lineX, bottom, innerPaint)
        }

        if (drawOuterBorder) {
            tableRect.set(left, top, right, bottom)
            canvas.drawRoundRect(tableRect, cornerRadius, cornerRadius, outerPaint)
        }
    }

    // Places a line's center so the stroke covers whole pixels.
    private fun snapToPixel(coord: Float): Float {
        // With strokeWidth 1 and coord 10.7, floor(10.2) + 0.5 gives 10.5, so the line covers
        // exactly the pixel from 10 to 11.
        return floor(coord - strokeWidth / 2f) + strokeWidth / 2f
    }

    override fun setAlpha(alpha: Int) {
        outerPaint.alpha = alpha
        innerPaint.alpha = alpha
        fillPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        outerPaint.colorFilter = colorFilter
        innerPaint.colorFilter = colorFilter
        fillPaint.colorFilter = colorFilter
    }

    /**
     * The rounded corners leave pixels unpainted, so the drawable is not reported as opaque.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
