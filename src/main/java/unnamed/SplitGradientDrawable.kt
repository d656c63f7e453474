/*
 * Paints the whole bounds with baseColor, then overlays the lower half with a vertical gradient
 * running from transparent at the midline through midColor to endColor at the bottom. The gradient
 * is rebuilt on each draw from the current bounds.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable

internal class SplitGradientDrawable(
    private val baseColor: Int,
    private val midColor: Int,
    private val endColor: Int,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        canvas.drawColor(baseColor)
        // With top 0 and height 200, the gradient spans y 100 to 200 and reaches midColor at y
        // 160.
        val midHeight = bounds.top + bounds.height() * 0.5f
        // Zero-height bounds leave no lower half to paint.
        if (midHeight >= bounds.bottom) {
            return
        }
        paint.shader = LinearGradient(
            0f,
            midHeight,
            0f,
            bounds.bottom.toFloat(),
            intArrayOf(Color.TRANSPARENT, midColor, endColor),
            floatArrayOf(0f, 0.6f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(
            bounds.left.toFloat(),
            midHeight,
            bounds.right.toFloat(),
            bounds.bottom.toFloat(),
            paint,
        )
        paint.shader = null
    }

    /**
     * Alpha and color filter reach only the gradient paint, not the base fill.
     */
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}
