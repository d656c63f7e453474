/*
 * Draws a circular progress indicator: a full ring in the subtle outline color, with a blue arc on
 * top. The arc starts at twelve o'clock and runs clockwise, and its sweep is the clamped ratio
 * times 360 degrees.
 */
package com.galnetra.work.aichat.components.tools.task

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.TypedValue
import android.view.View

import com.galnetra.android.app.R

import unnamed.AppUtils

/** 自定义进度环 View — 背景圆环 + 前景进度弧 */
private class TaskProgressRingView(
    context: Context,
    completionRatio: Float
) : View(context) {

    /**
     * Ratios outside 0..1 are clamped, so 1.4 draws a full circle and -0.2 draws no arc.
     */
    private val progress = completionRatio.coerceIn(0f, 1f)

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = AppUtils.getColorSafe(R.color.work_outline_subtle)
    }

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = AppUtils.getColorSafe(R.color.work_blue)
    }

    private val rect = RectF()

    override fun onDraw(canvas: Canvas) {
        val strokeWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
        val insetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
        trackPaint.strokeWidth = strokeWidthPx
        progressPaint.strokeWidth = strokeWidthPx

        // A stroke is centered on its path, so the box is inset by half the stroke plus 1 dp to
        // keep the ring inside the view. At density 3 that is 3 + 3 = 6 px, giving a 6..42 box in
        // a 48 px view.
        val half = strokeWidthPx / 2 + insetPx
        rect.set(half, half, width - half, height - half)

        // 背景圆环
        canvas.drawArc(rect, -90f, 360f, false, trackPaint)

        // 进度弧
        val sweepAngle = 360f * progress
        if (sweepAngle > 0f) {
            canvas.drawArc(rect, -90f, sweepAngle, false, progressPaint)
        }
    }
}
