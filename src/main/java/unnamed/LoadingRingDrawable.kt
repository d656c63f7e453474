/*
 * setRunning and setAttached each record a flag and then call updateAnimator. updateAnimator
 * builds one repeating 0 to 360 animator only when both flags are true, and cancels and drops it
 * otherwise. Each frame stores the angle in phase and invalidates. draw looks at whether the
 * animator exists, not at the flags, to decide on the 60-degree arc.
 */
package unnamed

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R

/**
 * Rounded border of a thought-process panel. While running (and attached) a highlighted arc
 * travels around the border; otherwise the border is drawn plain.
 */
class LoadingRingDrawable(context: Context) : Drawable() {
    private val density = context.resources.displayMetrics.density
    /**
     * A corner radius of 12 dp in pixels; with density 2 it is 24 px.
     */
    private val radius = 12 * density
    private val rect = RectF()
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density
        color = ContextCompat.getColor(context, R.color.work_outline_subtle)
    }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * density
        color = ContextCompat.getColor(context, R.color.work_blue)
    }
    private var running = false
    private var attached = false
    private var phase = 0f
    private var animator: ValueAnimator? = null

    fun setRunning(running: Boolean) {
        this.running = running
        updateAnimator()
    }

    fun setAttached(attached: Boolean) {
        this.attached = attached
        updateAnimator()
    }

    private fun updateAnimator() {
        if (running && attached) {
            // The null check keeps repeated calls made while already running from starting a
            // second animator.
            if (animator == null) {
                animator = ValueAnimator.ofFloat(0f, 360f).apply {
                    duration = 1600L
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    addUpdateListener {
                        phase = it.animatedValue as Float
                        invalidateSelf()
                    }
                    start()
                }
            }
        } else {
            animator?.cancel()
            animator = null
            // Invalidating after the cancel redraws without the arc, since draw adds it only while
            // an animator exists.
            invalidateSelf()
        }
    }

    override fun draw(canvas: Canvas) {
        // Both strokes are inset by half the wider arc stroke so neither is clipped at the bounds;
        // with density 3 the arc is 4.5 px wide and the inset is 2.25 px.
        val inset = arcPaint.strokeWidth / 2
        rect.set(bounds)
        rect.inset(inset, inset)
        canvas.drawRoundRect(rect, radius, radius, borderPaint)
        if (animator != null) {
            canvas.drawArc(rect, phase, 60f, false, arcPaint)
        }
    }

    override fun setAlpha(alpha: Int) {
        borderPaint.alpha = alpha
        arcPaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        borderPaint.colorFilter = colorFilter
        arcPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
