/*
 * Watches touches in onInterceptTouchEvent and, once a drag qualifies, returns true so later
 * events go to onTouchEvent instead of the children. The two handlers share the down point, the
 * candidate and swiping flags and the velocity tracker for one gesture, and each ACTION_DOWN
 * resets them.
 */
package com.galnetra.work.home.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * The work home root. A horizontal drag that starts where [canStartSwipe] allows is taken from the
 * children and reported as a swipe: [onSwipeStart] (which may decline it), then [onSwipeMove] with
 * the horizontal distance, then [onSwipeEnd] with distance, velocity (px/s) and whether the
 * gesture was cancelled. Vertical drags stay with the children.
 */
class WorkHomeSwipeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    var canStartSwipe: ((Float, Float) -> Boolean)? = null
    var onSwipeStart: (() -> Boolean)? = null
    var onSwipeMove: ((Float) -> Unit)? = null
    var onSwipeEnd: ((Float, Float, Boolean) -> Unit)? = null

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var candidate = false
    private var swiping = false
    private var velocityTracker: VelocityTracker? = null

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                swiping = false
                candidate = canStartSwipe?.invoke(ev.x, ev.y) == true
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain().also { it.addMovement(ev) }
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(ev)
                val dx = ev.x - downX
                val dy = ev.y - downY
                // A swipe begins only on the first move that passes the touch slop and is more
                // horizontal than vertical. With a slop of 16 px, dx 20 and dy 5 qualifies, but dx
                // 20 and dy 25 does not. candidate is cleared either way, so onSwipeStart is asked
                // at most once per gesture.
                if (candidate && abs(dx) > touchSlop && abs(dx) > abs(dy)) {
                    candidate = false
                    swiping = onSwipeStart?.invoke() == true
                    // Keeps ancestors from taking the rest of the gesture once the swipe is
                    // accepted.
                    if (swiping) parent?.requestDisallowInterceptTouchEvent(true)
                    return swiping
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> candidate = false
        }
        return swiping
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!swiping) return super.onTouchEvent(event)
        velocityTracker?.addMovement(event)
        val distance = event.x - downX
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> onSwipeMove?.invoke(distance)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val tracker = velocityTracker
                // Units of 1000 give the velocity in pixels per second.
                tracker?.computeCurrentVelocity(1000)
                val velocity = tracker?.xVelocity ?: 0f
                // State is cleared before onSwipeEnd runs, so the callback sees a finished
                // gesture.
                swiping = false
                tracker?.recycle()
                velocityTracker = null
                onSwipeEnd?.invoke(distance, velocity, event.actionMasked == MotionEvent.ACTION_CANCEL)
            }
        }
        return true
    }
}
