/*
 * Draws a filled rounded rectangle whose shadow comes from the paint's shadow layer, centred with
 * no offset, and insets the rectangle by the shadow radius so the blur stays within the bounds.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class ShadowRoundRectDrawable(
    bgColor: Int,
    private val cornerRadius: Float,
    private val shadowRadius: Float,
    shadowColor: Int,
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = bgColor
        style = Paint.Style.FILL
        setShadowLayer(shadowRadius, 0f, 0f, shadowColor)
    }

    private val bounds = RectF()

    override fun draw(canvas: Canvas) {
        // The inset is capped at half the size so the rectangle cannot invert; for example, 20 px
        // wide bounds with a 12 px radius give an inset of 10, a zero-width rectangle.
        val insetX = shadowRadius.coerceAtMost(getBounds().width() / 2f)
        val insetY = shadowRadius.coerceAtMost(getBounds().height() / 2f)
        bounds.set(getBounds().left + insetX, getBounds().top + insetY, getBounds().right - insetX, getBounds().bottom - insetY)
        canvas.drawRoundRect(this.bounds, cornerRadius, cornerRadius, paint)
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
     * Reported as translucent because the shadow and rounded corners leave partly transparent
     * pixels.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
