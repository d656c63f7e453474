/*
 * Draws a rounded rectangle filled with a theme-dependent surface color and surrounded by a soft
 * shadow. The shadow paint, which carries a shadow layer, draws first; the plain background paint
 * then covers the same shape, so only the blurred edge stays visible. Bounds are inset by
 * shadowSize on every side to leave room for the blur. The corner radius is in dp and is converted
 * with the screen density at draw time.
 */
package unnamed

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R

class RoundedShadowDrawable(context: Context, private val shadowSize: Float) : Drawable() {
    private val backgroundPaint = Paint()
    private val shadowPaint = Paint()
    private val density = context.resources.displayMetrics.density
    /**
     * In dp; scaled by density in draw.
     */
    private var cornerRadius = 22f

    init {
        // 根据主题动态设置背景颜色
        val backgroundColor = if (ThemeUtils.isDarkMode()) {
            ContextCompat.getColor(context, R.color.accio_surface_2)
        } else {
            ContextCompat.getColor(context, R.color.accio_surface_1)
        }
        backgroundPaint.color = backgroundColor
        // The shadow paint gets the same fill so its shape matches the background.
        shadowPaint.color = backgroundColor

        // 设置阴影画笔
        shadowPaint.isAntiAlias = true
        // The blur radius equals shadowSize with zero offset, so the shadow spreads evenly on all
        // sides.
        shadowPaint.setShadowLayer(
            shadowSize, 0f, 0f,
            ColorHelper.toShadowColor(Color.parseColor("#0D000000"))
        ) // 约5%透明度
    }

    fun setCornerRadius(roundRadius: Float) {
        this.cornerRadius = roundRadius
        invalidateSelf()
    }

    override fun draw(canvas: Canvas) {
        // Bounds (0,0,100,60) with shadowSize 8 give the rect (8,8,92,52).
        val rect = RectF(
            bounds.left + shadowSize, bounds.top + shadowSize,
            bounds.right - shadowSize, bounds.bottom - shadowSize
        )
        // At density 2 the default 22 dp becomes 44 px.
        val cornerRadiusPx = cornerRadius * this.density

        // 绘制阴影
        canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, shadowPaint)

        // 绘制背景
        canvas.drawRoundRect(rect, cornerRadiusPx, cornerRadiusPx, backgroundPaint)
    }

    override fun setAlpha(alpha: Int) {
        // 不实现
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // 不实现
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int {
        // Translucent because the shadow's blurred edges are partly transparent.
        return android.graphics.PixelFormat.TRANSLUCENT
    }
}
