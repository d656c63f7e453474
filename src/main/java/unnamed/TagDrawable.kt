/*
 * Draws a filled tag shape in the brand color: a rectangle with a pointed left end and softened
 * corners. It also draws a small dot in the inverse color near the point. Alpha set on the
 * drawable scales each color's own alpha, and a color filter goes straight to the paint shared by
 * both shapes.
 */
package unnamed

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

import com.galnetra.android.app.R

import kotlin.math.min

class TagDrawable(context: Context) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = context.resources.displayMetrics.density
    /**
     * Drawable-level alpha in 0..255. At 255 each color keeps its own alpha unchanged.
     */
    private var drawAlpha = 255

    override fun draw(canvas: Canvas) {
        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        // The point's length is the smaller of 44% of height and 30% of width. For example, 20x100
        // bounds give min(8.8, 30) = 8.8.
        val notchWidth = min(height * 0.44f, width * 0.30f)
        val path = Path()
        path.moveTo(0f, height / 2f)
        path.lineTo(notchWidth, 0f)
        path.lineTo(width, 0f)
        path.lineTo(width, height)
        path.lineTo(notchWidth, height)
        path.close()

        // Alpha is applied after the color because assigning a color replaces the paint's alpha.
        paint.color = AppUtils.getColorSafe(R.color.accio_accent_brand_color)
        // Multiplies the color's alpha by the drawable alpha. For example, an opaque color at
        // drawAlpha 128 gives 255 * 128 / 255 = 128.
        paint.alpha = Color.alpha(paint.color) * drawAlpha / 255
        // The corner radius is capped at half the point length, so the rounding cannot swallow the
        // tip on short tags.
        val cornerRadius = min(height * 0.2f, notchWidth / 2f)
        paint.pathEffect = CornerPathEffect(cornerRadius)
        canvas.drawPath(path, paint)
        // Cleared so the shared paint carries no path effect into the circle or the next draw.
        paint.pathEffect = null

        paint.color = AppUtils.getColorSafe(R.color.accio_inverse_on)
        paint.alpha = Color.alpha(paint.color) * drawAlpha / 255
        // The dot is centered vertically, 6dp in from the left edge, with a 1.5dp radius.
        canvas.drawCircle(6 * density, height / 2, 1.5f * density, paint)
    }

    override fun setAlpha(alpha: Int) {
        drawAlpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }
}
