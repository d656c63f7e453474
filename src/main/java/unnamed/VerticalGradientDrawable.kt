/*
 * Fills its bounds with a top-to-bottom linear gradient through the given colors at stops 0, 0.615
 * and 1. Alpha and color filter go through one shared paint. colors must hold exactly three
 * entries, or LinearGradient rejects the mismatch with the positions array.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * 纵向 3-stop 渐变 Drawable，stops 位于 0、0.615、1.0。
 */
class VerticalGradientDrawable(
    private val colors: IntArray,
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        if (bounds.isEmpty) return
        // The shader is rebuilt on every draw, so the gradient follows the current bounds' top and
        // bottom.
        paint.shader = LinearGradient(
            0f, bounds.top.toFloat(),
            0f, bounds.bottom.toFloat(),
            colors,
            floatArrayOf(0.0f, 0.615f, 1.0f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(bounds, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Reported as translucent whatever the colors are.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
