/*
 * Draws an eight-segment spinner whose opacity sweeps around the circle. While animationEnabled is
 * set, each onDraw schedules the next one after FRAME_INTERVAL_MS, but only while the view is
 * attached and shown. The visibility callbacks invalidate to restart that loop after it has
 * stopped.
 */
package com.galnetra.work.home.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.galnetra.android.app.R

import kotlin.math.min

internal class HomeEnvironmentLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.work_home_text_secondary)
        strokeCap = Paint.Cap.ROUND
    }

    var animationEnabled: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The smaller dimension sets the scale, so the spinner stays round in any aspect ratio.
        val size = min(width, height).toFloat()
        // The phase comes from the uptime clock, not a counter. At uptime 1000 ms, 1000/120 = 8,
        // and 8 % 8 = 0.
        val offset = if (animationEnabled) {
            ((SystemClock.uptimeMillis() / FRAME_INTERVAL_MS) % PETAL_COUNT).toInt()
        } else {
            0
        }
        val save = canvas.save()
        canvas.translate(width / 2f, height / 2f)
        paint.strokeWidth = size * 1.5f / 16f
        repeat(PETAL_COUNT) { index ->
            val step = (index - offset + PETAL_COUNT) % PETAL_COUNT
            // Alpha ranges from 55 to 255. The segment at index offset has step 0 and alpha 55,
            // while the one before it has step 7 and alpha 255.
            paint.alpha = 55 + (step * 200 / (PETAL_COUNT - 1))
            canvas.drawLine(0f, -size * 3.5f / 16f, 0f, -size * 6.5f / 16f, paint)
            // 45 degrees is 360 divided by the eight segments.
            canvas.rotate(45f)
        }
        canvas.restoreToCount(save)
        // If the view is hidden, no frame is scheduled and the animation stops until something
        // invalidates it again.
        if (animationEnabled && isAttachedToWindow && isShown && windowVisibility == VISIBLE) {
            postInvalidateDelayed(FRAME_INTERVAL_MS)
        }
    }

    override fun onVisibilityChanged(
        changedView: View,
        visibility: Int
    ) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == VISIBLE) {
            invalidate()
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == VISIBLE) {
            invalidate()
        }
    }

    private companion object {
        const val FRAME_INTERVAL_MS = 120L
        const val PETAL_COUNT = 8
    }
}
