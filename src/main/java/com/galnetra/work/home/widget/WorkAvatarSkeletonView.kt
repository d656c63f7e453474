/*
 * Draws a light-gray rounded rectangle over an avatar and fades it between full and 40% opacity
 * until the watched ImageView gets a drawable. show attaches a pre-draw listener to the avatar's
 * view tree and starts an endless reversing animator. reset removes that listener, cancels the
 * animator and hides the view. Detaching from the window also resets, so no listener or animator
 * outlives the view.
 */
package com.galnetra.work.home.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView

/**
 * Pulsing placeholder drawn over an avatar while its image loads. show(avatar) keeps it visible
 * until the avatar has a drawable; reset() hides it and stops watching.
 */
class WorkAvatarSkeletonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }
    private val rect = RectF()
    private var cornerRadius = 0f
    private var pulse: ValueAnimator? = null
    private var watched: ImageView? = null
    /**
     * Runs before each frame of the avatar's view tree. Returning true lets the frame draw. The
     * first frame that finds a drawable ends the skeleton.
     */
    private val drawableWatcher = ViewTreeObserver.OnPreDrawListener {
        if (watched?.drawable != null) reset()
        true
    }

    init {
        visibility = GONE
    }

    fun setCornerRadius(radius: Float) {
        cornerRadius = radius
        invalidate()
    }

    fun show(avatar: ImageView) {
        // Clears any earlier watch, so a second show never leaves two listeners or two animators
        // running.
        reset()
        watched = avatar
        avatar.viewTreeObserver.addOnPreDrawListener(drawableWatcher)
        visibility = VISIBLE
        pulse = ValueAnimator.ofFloat(1f, 0.4f).apply {
            duration = 800L
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { alpha = it.animatedValue as Float }
            start()
        }
    }

    fun reset() {
        watched?.viewTreeObserver?.removeOnPreDrawListener(drawableWatcher)
        watched = null
        pulse?.cancel()
        pulse = null
        alpha = 1f
        visibility = GONE
    }

    override fun onDetachedFromWindow() {
        reset()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
    }
}
