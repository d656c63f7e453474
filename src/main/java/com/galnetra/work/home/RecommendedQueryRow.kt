/*
 * Draws a LinearLayout row whose children fade in behind a soft edge that sweeps from right to
 * left as revealProgress rises; the row draws plainly when revealProgress is null.
 */
package com.galnetra.work.home

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.widget.LinearLayout

internal class RecommendedQueryRow(context: Context) : LinearLayout(context) {
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }
    private val maskMatrix = Matrix()
    private var feather = 0f

    var revealProgress: Float? = null
        set(value) {
            field = value
            invalidate()
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The feather is 40% of the width, capped at 48dp. The gradient goes from transparent to
        // opaque across it, centred on x = 0.
        feather = (w * 0.4f).coerceAtMost(48f * resources.displayMetrics.density)
        maskPaint.shader = LinearGradient(
            -feather / 2f, 0f, feather / 2f, 0f,
            Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP
        )
    }

    override fun dispatchDraw(canvas: Canvas) {
        val progress = revealProgress
        if (progress == null || width <= 0 || height <= 0) {
            super.dispatchDraw(canvas)
            return
        }

        // Slide the gradient mask across the row to reveal the children.
        maskMatrix.setTranslate(width + feather / 2f - (width + feather) * progress, 0f)
        maskPaint.shader?.setLocalMatrix(maskMatrix)
        // The offscreen layer limits DST_IN to the children's pixels, so the mask fades them
        // without clearing what lies beneath the row.
        val count = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        super.dispatchDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), maskPaint)
        canvas.restoreToCount(count)
    }
}
