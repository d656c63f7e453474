/*
 * Draws a three-quarter arc that spins about the view's center while the view is attached to a
 * window. A ValueAnimator moves rotation from 0 to 360 once per second and repeats without end.
 * Each update stores the angle and invalidates the view, and onDraw rotates the canvas by that
 * angle before drawing.
 */
package com.galnetra.work.aichat.components.tools.task

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.TypedValue
import android.view.View
import android.view.animation.LinearInterpolator

import unnamed.AppUtils

/** 旋转弧线 View */
private class TaskSpinnerView(
    context: Context,
    colorRes: Int
) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = AppUtils.getColorSafe(colorRes)
    }

    private val rect = RectF()
    private var rotation = 0f

    /**
     * The linear interpolator keeps the speed constant, so the wrap from 360 back to 0 on each
     * repeat shows no pause.
     */
    private val animator = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 1000
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            rotation = it.animatedValue as Float
            invalidate()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animator.start()
    }

    /**
     * Cancelling here stops the endless animation from redrawing a detached view; attaching again
     * starts it over from 0.
     */
    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val strokeWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
        val insetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
        paint.strokeWidth = strokeWidthPx

        val half = strokeWidthPx / 2 + insetPx
        rect.set(half, half, width - half, height - half)

        // 绘制旋转弧
        canvas.save()
        canvas.rotate(rotation, width / 2f, height / 2f)
        // 画 3/4 圆弧
        canvas.drawArc(rect, -90f, 270f, false, paint)
        // Restoring undoes the rotation, so later drawing on this canvas is not rotated.
        canvas.restore()
    }
}
