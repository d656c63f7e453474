/*
 * Draws a rounded card fill with a soft drop shadow behind it. Each bounds change pre-renders the
 * shadow into an offscreen bitmap. That bitmap is larger than the bounds by shadowPadding on every
 * side. The draw method paints that bitmap shifted up and left by the padding, then lets the
 * GradientDrawable base paint the fill on top.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable

import com.galnetra.android.app.R
import com.galnetra.work.home.promotions.dp

class ShadowedCardDrawable(private val context: Context) : GradientDrawable() {
    private val shadowPadding = dp(context, 10)
    private var shadowBitmap: Bitmap? = null

    init {
        setColor(ColorResolver.getColorSafe(R.color.work_task_card_background))
        cornerRadius = dp(context, 16).toFloat()
    }

    override fun draw(canvas: Canvas) {
        // The bitmap stays null until a non-empty bounds change, so only the fill is drawn until
        // then.
        shadowBitmap?.let {
            canvas.drawBitmap(
                it,
                (bounds.left - shadowPadding).toFloat(),
                (bounds.top - shadowPadding).toFloat(),
                null
            )
        }
        // The fill is drawn last so it covers the card shape in the bitmap, leaving only the
        // blurred edge visible.
        super.draw(canvas)
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // The shadow is pre-rendered into a bitmap padded on every side so it can extend past the bounds.
        shadowBitmap = if (bounds.isEmpty) null else {
            Bitmap.createBitmap(
                bounds.width() + shadowPadding * 2,
                bounds.height() + shadowPadding * 2,
                Bitmap.Config.ARGB_8888
            ).apply {
                density = context.resources.displayMetrics.densityDpi

                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = ColorResolver.getColorSafe(R.color.work_task_card_background)
                    // The shadow has an 8dp blur, with no horizontal shift and a 2dp downward
                    // shift.
                    setShadowLayer(
                        dp(context, 8).toFloat(),
                        0f,
                        dp(context, 2).toFloat(),
                        0x0D719387
                    )
                }

                // The rect is inset by shadowPadding. With 10px padding and 100x60 bounds, the
                // bitmap is 120x80 and the card spans 10..110 by 10..70. This lines the card up
                // exactly with the bounds when drawn.
                Canvas(this).drawRoundRect(
                    shadowPadding.toFloat(),
                    shadowPadding.toFloat(),
                    (shadowPadding + bounds.width()).toFloat(),
                    (shadowPadding + bounds.height()).toFloat(),
                    cornerRadius,
                    cornerRadius,
                    paint
                )
            }
        }
    }
}
