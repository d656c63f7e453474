/*
 * Draws a horizontal row of three round dots in the theme color. While animation is requested and
 * the view is attached to a window, each dot's alpha pulses between 0.3 and 1, and each dot starts
 * 150 ms after the one before it. setAnimating records the request, and attach and detach start or
 * stop the animators. Both the flag and window attachment must hold before anything runs.
 */
package com.galnetra.work.aichat.components.bouncingdots

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.galnetra.android.app.R

import unnamed.AnimationUtil
import unnamed.dpToPx

/**
 * 跳动的小圆点加载指示
 * 赋予 3 个小圆点错峰的透明度动画（alpha + 线性插值）。
 */
class LoadingDotsView(context: Context) : LinearLayout(context) {

    /**
     * A non-empty list means animation is already running, which stops startAnimation from
     * creating a duplicate set.
     */
    private val animators = mutableListOf<ObjectAnimator>()
    /**
     * Holds the last value passed to setAnimating, so onAttachedToWindow can resume the animation
     * after the view is reattached.
     */
    private var animating = false
    
    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        
        // 主题色
        val color = ContextCompat.getColor(context, R.color.accio_on_tertiary)
        val dotSize = 4.dpToPx.toInt()
        val dotMargin = 3.dpToPx.toInt()
        repeat(3) { index ->
            val v = View(context).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(color)
                }
            }
            val lp = LayoutParams(dotSize, dotSize).apply {
                // Only dots after the first get a margin, so the gaps fall between dots: 4 + 3 + 4
                // + 3 + 4 = 18 dp wide.
                if (index > 0) marginStart = dotMargin
            }
            addView(v, lp)
        }
        minimumHeight = 16.dpToPx.toInt()
    }
    
    private fun startAnimation() {
        if (!animating || !isAttachedToWindow || animators.isNotEmpty()) return
        // When AnimationUtil reports animators disabled, the dots stay static. The list stays
        // empty, so a later call can still start them.
        if (!AnimationUtil.isAnimatorEnabled(context)) return
        for (i in 0 until childCount) {
            val v = getChildAt(i)
            // Each cycle takes 1000 ms (0.3 → 1 → 0.3). Dot i waits 150·i ms before its first
            // cycle (0, 150 and 300 ms), which staggers the pulses.
            val animator = ObjectAnimator.ofFloat(v, View.ALPHA, 0.3f, 1f, 0.3f).apply {
                duration = 1000
                startDelay = (i * 150).toLong()
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
            }
            animator.start()
            animators.add(animator)
        }
    }
    
    private fun stopAnimation() {
        animators.forEach {
            it.cancel()
        }
        animators.clear()
        for (i in 0 until childCount) {
            // Cancelling leaves alpha at whatever mid-cycle value it had reached, so it is reset
            // here.
            getChildAt(i).alpha = 1f
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimation()
    }

    override fun onDetachedFromWindow() {
        // Stopping on detach keeps the infinite animators from running off-window. The animating
        // flag is kept, so a reattach restarts them.
        stopAnimation()
        super.onDetachedFromWindow()
    }

    fun setAnimating(enabled: Boolean) {
        this.animating = enabled
        if (enabled) {
            startAnimation()
        } else {
            stopAnimation()
        }
    }
}
