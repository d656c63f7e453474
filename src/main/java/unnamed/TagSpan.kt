/*
 * Draws a range of text as a rounded, coloured tag in a smaller font, using the span's own paint
 * and never changing the paint passed in. getSize sets that paint's text size to 0.625 of the line
 * paint's size and stores the measured width. draw then uses that width for the background, so it
 * depends on getSize having run for the same range first.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

import com.galnetra.android.app.R
import com.alibaba.intl.android.header.utils.ScreenUtils

/**
 *  将标签展示为圆角彩色文字块。
 */
internal class TagSpan : ReplacementSpan() {
    companion object {
        /**
         * 背景的圆角半径，5dp。
         */
        private val cornerRadius: Float = ScreenUtils.dp2pixel(5f)

        /**
         * 背景圆角矩形高度的一半，8dp。
         */
        private val halfHeight: Float = ScreenUtils.dp2pixel(8f)

        /**
         * 两个标签之间的间隔的一半，即一个标签的两侧各空出 [inset] 这么多的空间。
         */
        private val inset: Int = ScreenUtils.dp2px(2f)

        /**
         * 标签文字离左右边缘的偏移距离。
         */
        private val paddingHorizontal: Int = ScreenUtils.dp2px(4f)
    }

    /**
     * 文字尺寸和背景区域的绘制使用的画笔，在计算文字的测量尺寸和定位文字的绘制位置及行高时也会使用到。
     */
    val paint = Paint().apply { isAntiAlias = true }

    /**
     * 背景颜色值。
     */
    val backgroundColor = AppUtils.getColorSafe(R.color.accio_surface_4)

    /**
     * 文字颜色值。
     */
    val textColor = AppUtils.getColorSafe(R.color.accio_on_secondary)

    /**
     * 标签宽度，该值由 [getSize] 方法确定，并在 [draw] 方法中使用。
     */
    private var width: Int = 0

    /**
     * 根据原画笔确定标签文字尺寸，为原画笔文字尺寸的 0.625 倍。
     *
     * @param originalPaint 原画笔。
     */
    private fun scaledTextSize(originalPaint: Paint) : Float = originalPaint.textSize * 0.625f

    /**
     * 绘制标签的背景和文字。
     */
    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int,
                      x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        // 获取自身画笔的字体度量信息。
        val fontMetrics = this.paint.fontMetrics

        // 在行的上下边界之间垂直居中绘制高度为 2 * [halfHeight] 的圆角矩形。
        this.paint.color = backgroundColor
        // Horizontally the background runs from x + inset to x + width - inset, leaving inset free
        // on each side between adjacent tags.
        canvas.drawRoundRect(
            x + inset,
            (top + bottom) / 2f - halfHeight,
            x + width - inset,
            (top + bottom) / 2f + halfHeight,
            cornerRadius, cornerRadius,
            this.paint
        )

        // 绘制文字区域。
        this.paint.color = textColor
        // The baseline is the line's midpoint minus the midpoint of the font's top and bottom,
        // which centres the glyph box; with top -20 and bottom 6 it sits 7px below the line
        // centre.
        canvas.drawText(
            text, start, end,
            x + inset + paddingHorizontal,
            (top + bottom - fontMetrics.top - fontMetrics.bottom) / 2f,
            this.paint
        )
    }

    /**
     * 获取绘制区域尺寸，即文字测量宽度加上两侧的内边距和间隔。
     */
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int,
                         fm: Paint.FontMetricsInt?) : Int {
        this.paint.textSize = scaledTextSize(paint)
        // At density 2, text measuring 30px gives 30 + 8*2 + 4*2 = 54px. The fm argument is not
        // filled in, so line metrics are left unchanged.
        width = this.paint.measureText(text, start, end).toInt() + paddingHorizontal * 2 + inset * 2
        return width
    }
}
