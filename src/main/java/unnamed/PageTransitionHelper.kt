/*
 * Animates a chat list from one message page to the next. captureSnapshot saves an optional bitmap
 * of the current page plus the first visible position and offset. scheduleScroll then posts a
 * scroll to a target position and, at the next pre-draw, runs a 320 ms progress animation. A
 * requestId counter makes posted callbacks and animator callbacks stale once restoreViewport runs;
 * only finishRequest calls onFinished. A user drag interrupts the transition, and release must be
 * called to detach the scroll listener.
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Rect
import android.view.animation.DecelerateInterpolator
import androidx.core.view.OneShotPreDrawListener
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.work.aichat.view.ChatRecyclerView

class PageTransitionHelper(
    private val list: ChatRecyclerView,
    private val onFinished: () -> Unit,
) {

    val isSnapshotPending: Boolean get() = snapshotPending

    private var positionProvider: (() -> Int?)? = null
    private var snapshotPending = false
    private var pageTransitionRunning = false
    /**
     * Each restoreViewport increments this; callbacks capture the value and do nothing if it no
     * longer matches.
     */
    private var requestId = 0
    private var animator: ValueAnimator? = null
    /**
     * Anchor from captureSnapshot, used to return to the old page when a transition is interrupted
     * early.
     */
    private var firstVisiblePosition = RecyclerView.NO_POSITION
    private var scrollOffset = 0

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Starting a drag cancels any transition and moves the list to where the animation
            // visually stood.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                restoreViewport()
            }
        }
    }

    init {
        list.addOnScrollListener(scrollListener)
    }

    fun captureSnapshot(animatePageTransition: Boolean) {
        val bitmap = if (animatePageTransition) list.captureMessagePage() else null
        // Cancels any earlier request and recycles its bitmap without scrolling; it must run
        // before the new bitmap is assigned, or that bitmap would be recycled too.
        restoreViewport(restoreCurrent = false)
        list.stopScroll()
        val lm = list.layoutManager as? LinearLayoutManager
        firstVisiblePosition = lm?.findFirstVisibleItemPosition() ?: RecyclerView.NO_POSITION
        val view = lm?.findViewByPosition(firstVisiblePosition)
        // Offset is measured from the top padding, e.g. an item top at 40 with padding 16 gives
        // 24; it is negative when the item is partly scrolled off.
        scrollOffset = if (lm == null || view == null) {
            0
        } else {
            val bounds = Rect()
            lm.getDecoratedBoundsWithMargins(view, bounds)
            bounds.top - list.paddingTop
        }
        list.outgoingPage = bitmap
        snapshotPending = true
    }

    fun scheduleScroll(positionProvider: () -> Int?) {
        val requestId = requestId
        this.positionProvider = positionProvider
        list.post {
            if (!snapshotPending || requestId != this.requestId) return@post

            val lm = list.layoutManager as? LinearLayoutManager
            val position = positionProvider()
            // An unknown or out-of-range target ends the request at once, still calling
            // onFinished.
            if (lm == null || position == null || position !in (0 until lm.itemCount)) {
                finishRequest(requestId)
                return@post
            }

            val view = lm.findViewByPosition(position)
            // A target already aligned at the top needs no scroll and no animation.
            if (view != null && lm.getDecoratedTop(view) == list.paddingTop) {
                finishRequest(requestId)
                return@post
            }
            lm.scrollToPositionWithOffset(position, 0)
            // Start the transition animation at the next pre-draw.
            OneShotPreDrawListener.add(list) {
                if (!snapshotPending || requestId != this.requestId) return@add
                pageTransitionRunning = true
                // Without a bitmap (animation not requested) the request finishes right after the
                // scroll.
                if (list.outgoingPage == null) {
                    finishRequest(requestId)
                    return@add
                }
                val nextAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = 320L
                    interpolator = DecelerateInterpolator(1.5f)
                    addUpdateListener {
                        list.pageTransitionProgress = it.animatedValue as Float
                        list.invalidate()
                    }
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // Cancelling also fires onAnimationEnd, but restoreViewport has
                            // already bumped requestId, so finishRequest ignores it.
                            finishRequest(requestId)
                        }
                    })
                }
                animator = nextAnimator
                nextAnimator.start()
            }
        }
    }

    fun restoreViewport(restoreCurrent: Boolean = true) {
        requestId++
        val hadSnapshot = snapshotPending
        snapshotPending = false
        animator?.cancel()
        animator = null
        if (restoreCurrent && hadSnapshot && pageTransitionRunning && list.outgoingPage != null) {
            val lm = list.layoutManager as? LinearLayoutManager
            val progress = list.pageTransitionProgress
            // Before halfway, it returns to the old anchor shifted by the progressed share: height
            // 1000, progress 0.3 and offset -20 give -320. Otherwise it goes to the target with
            // the remaining share: progress 0.8 gives 200.
            val targetPosition = if (progress < 0.5f) firstVisiblePosition else positionProvider?.invoke()
            val targetOffset = if (progress < 0.5f) {
                scrollOffset - (list.height * progress).toInt()
            } else {
                (list.height * (1f - progress)).toInt()
            }
            if (lm != null && targetPosition != null && targetPosition in 0 until lm.itemCount) {
                lm.scrollToPositionWithOffset(targetPosition, targetOffset)
            }
        }
        // Runs last because it clears positionProvider and progress, which the block above reads.
        resetTransition()
    }

    fun release() {
        restoreViewport(restoreCurrent = false)
        list.removeOnScrollListener(scrollListener)
    }

    private fun finishRequest(requestId: Int) {
        // Guards against finishing twice or finishing a cancelled request.
        if (!snapshotPending || requestId != this.requestId) return
        snapshotPending = false
        animator = null
        resetTransition()
        onFinished()
    }

    private fun resetTransition() {
        list.outgoingPage?.recycle()
        list.outgoingPage = null
        list.pageTransitionProgress = 0f
        pageTransitionRunning = false
        positionProvider = null
        list.invalidate()
    }
}
