/*
 * Draws a rounded-rectangle background filled with a vertical three-color linear gradient whose
 * palette follows dark mode. The shader is rebuilt when the bounds change and again at draw time
 * if the dark mode flag differs from the value cached at the last rebuild. getOutline uses the
 * same corner radius, so the view's outline matches the drawn shape.
 */
package unnamed

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

import com.galnetra.work.home.promotions.dp

class GradientBackgroundDrawable(context: Context) : Drawable() {

    private val cornerRadius = dp(context, 12).toFloat()
    /**
     * Null until the first rebuild, so the first draw always rebuilds even if the bounds never
     * changed.
     */
    private var cachedDarkMode: Boolean? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private fun updateGradient() {
        val dark = ThemeUtils.isDarkMode()
        cachedDarkMode = dark

        val colors = if (dark) {
            intArrayOf(0xFF1F352F.toInt(), 0xFF1B2726.toInt(), 0xFF1A1A1A.toInt())
        } else {
            intArrayOf(0xFFC6FAE3.toInt(), 0xFFF1FAFF.toInt(), 0xFFF4F4F4.toInt())
        }

        // Kept at least 1 so that empty bounds still give distinct start and end points for the
        // gradient.
        val totalHeight = bounds.height().coerceAtLeast(1)
        // In dark mode the gradient ends above the bottom: a height of 1102 px ends it about 1000
        // px below the top, and CLAMP fills the rest with the last color.
        val gradientHeight = if (dark) totalHeight / 1.1020943f else totalHeight.toFloat()
        paint.shader = LinearGradient(
            0f, bounds.top.toFloat(),
            0f, bounds.top + gradientHeight,
            colors,
            floatArrayOf(0f, 0.35f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.setColorFilter(colorFilter)
        invalidateSelf()
    }

    override fun getOutline(outline: Outline) {
        outline.setRoundRect(bounds, cornerRadius)
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        updateGradient()
    }

    override fun draw(canvas: Canvas) {
        if (cachedDarkMode != ThemeUtils.isDarkMode()) {
            updateGradient()
        }
        val rect = RectF(bounds)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
    }

}
