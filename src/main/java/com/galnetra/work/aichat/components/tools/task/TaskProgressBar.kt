package com.galnetra.work.aichat.components.tools.task

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

import com.galnetra.android.app.R

import unnamed.AppUtils
import unnamed.TaskSummary

/**
 * The task list's progress bar: a rounded track with the completed share, then the in-progress
 * share, drawn from the start.
 */
internal class TaskProgressBar(context: Context) : View(context) {

    private var summary: TaskSummary? = null
    private val rect = RectF()
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppUtils.getColorSafe(R.color.work_outline_subtle) }
    private val donePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppUtils.getColorSafe(R.color.work_success) }
    private val activePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppUtils.getColorSafe(R.color.work_blue) }

    fun setSummary(summary: TaskSummary) {
        this.summary = summary
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = height / 2f
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, trackPaint)
        val s = summary ?: return
        if (s.total <= 0) return
        val done = width * (s.completed.coerceIn(0, s.total) / s.total.toFloat())
        val active = width * ((s.completed + s.inProgress).coerceIn(0, s.total) / s.total.toFloat())
        if (active > 0f) {
            rect.set(0f, 0f, active, height.toFloat())
            canvas.drawRoundRect(rect, radius, radius, activePaint)
        }
        if (done > 0f) {
            rect.set(0f, 0f, done, height.toFloat())
            canvas.drawRoundRect(rect, radius, radius, donePaint)
        }
    }
}
