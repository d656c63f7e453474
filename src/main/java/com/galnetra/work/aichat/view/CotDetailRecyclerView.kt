/*
 * A vertical list, capped in height, whose background ring animates while the list is running, and
 * which during that time scrolls to its newest content after each layout. After every scroll and
 * layout it gives each CollapsibleLayout row a sticky offset equal to how far the row's top has
 * moved above the top padding, and it turns off the top fading edge while any row reports that it
 * sticks. Touch dispatch decides, move by move, whether the parent may intercept, so the parent
 * takes the gesture only when this list cannot scroll in the finger's direction. The running flag
 * drives both the ring and the follow-latest scroll, and followLatestScheduled keeps at most one
 * such scroll pending.
 */
package com.galnetra.work.aichat.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import unnamed.AnimationUtil
import unnamed.Dimens
import unnamed.LoadingRingDrawable

class CotDetailRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private val cotBackground = LoadingRingDrawable(context)
    /**
     * Last value given to setRunningBorder; read again on attach and after each layout.
     */
    private var running = false
    /**
     * Set by updateStickyReasoningHeaders when some row sticks, and read by
     * getTopFadingEdgeStrength.
     */
    private var suppressTopFade = false
    private var lastTouchY = 0f
    /**
     * True while a follow-latest frame callback is pending, so repeated layouts do not post more
     * than one.
     */
    private var followLatestScheduled = false

    init {
        background = cotBackground
        setPadding(
            Dimens.horizontalPadding(),
            Dimens.verticalPadding(),
            Dimens.horizontalPadding(),
            Dimens.verticalPadding()
        )
        // Rows scrolled into the top padding are clipped, and the sticky offsets are measured from
        // that same padding edge.
        clipToPadding = true
        isVerticalScrollBarEnabled = true
        isHorizontalScrollBarEnabled = false
        isVerticalFadingEdgeEnabled = true
        setFadingEdgeLength(Dimens.fadingEdgeLength())
        overScrollMode = View.OVER_SCROLL_NEVER
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateStickyReasoningHeaders()
            }
        })
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        val size = MeasureSpec.getSize(heightMeasureSpec)
        // Keep an exact height below the cap, otherwise measure at most the cap or the parent's
        // smaller at-most limit.
        val constrained =
            if (mode == MeasureSpec.EXACTLY && size < Dimens.maxHeight()) {
                heightMeasureSpec
            } else {
                // With a cap of 600, an AT_MOST 400 parent gives AT_MOST 400, an EXACTLY 800 or
                // UNSPECIFIED parent gives AT_MOST 600, and only an EXACTLY 400 parent is kept as
                // it is.
                MeasureSpec.makeMeasureSpec(
                    if (mode == MeasureSpec.AT_MOST) minOf(size, Dimens.maxHeight()) else Dimens.maxHeight(),
                    MeasureSpec.AT_MOST
                )
            }
        super.onMeasure(widthMeasureSpec, constrained)
    }

    public override fun getTopFadingEdgeStrength(): Float {
        // While a row sticks at the top, the fading edge would be drawn over it, so the strength
        // is forced to zero.
        if (suppressTopFade) return 0f
        return super.getTopFadingEdgeStrength()
    }

    fun setRunningBorder(running: Boolean) {
        this.running = running
        // The ring animates only when the list is running and animators are enabled.
        cotBackground.setRunning(running && AnimationUtil.isAnimatorEnabled(context))
        if (running) {
            scheduleFollowLatest()
        }
    }

    fun onNestedRowExpansionChanged(row: CollapsibleLayout) {
        // Relayout now and once more on the next animation frame.
        row.requestLayout()
        requestLayout()
        (parent as? View)?.requestLayout()
        postOnAnimation {
            // The row may have been detached, for example by recycling, before this frame arrives;
            // then nothing is relaid out.
            if (!row.isAttachedToWindow) return@postOnAnimation
            row.requestLayout()
            layoutManager?.requestLayout()
            requestLayout()
            (parent as? View)?.requestLayout()
            // Sticky offsets are recomputed after the rows have taken their new heights.
            updateStickyReasoningHeaders()
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchY = event.y
                // At the start of a gesture the parent is kept from intercepting only if the list
                // can scroll in at least one direction.
                parent?.requestDisallowInterceptTouchEvent(
                    canScrollVertically(-1) || canScrollVertically(1)
                )
            }

            MotionEvent.ACTION_MOVE -> {
                // The delta is positive when the finger moves up: from y 300 to y 280 it is 20,
                // which checks scrolling down, and at the bottom this returns false so the parent
                // can take over.
                val delta = lastTouchY - event.y
                lastTouchY = event.y
                val canConsume = when {
                    delta > 0f -> canScrollVertically(1)
                    delta < 0f -> canScrollVertically(-1)
                    else -> canScrollVertically(-1) || canScrollVertically(1)
                }
                parent?.requestDisallowInterceptTouchEvent(canConsume)
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return super.dispatchTouchEvent(event)
    }

    public override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // A layout moves rows, so offsets are refreshed, and while running each layout asks to
        // follow the newest content.
        updateStickyReasoningHeaders()
        if (running) {
            scheduleFollowLatest()
        }
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        cotBackground.setAttached(true)
        cotBackground.setRunning(running && AnimationUtil.isAnimatorEnabled(context))
    }

    public override fun onDetachedFromWindow() {
        cotBackground.setAttached(false)
        // Cleared so that scheduleFollowLatest can post again after the view is attached once
        // more.
        followLatestScheduled = false
        super.onDetachedFromWindow()
    }

    override fun onChildDetachedFromWindow(child: View) {
        (child as? CollapsibleLayout)?.setAggregateStickyOffset(0)
        super.onChildDetachedFromWindow(child)
    }

    private fun scheduleFollowLatest() {
        // Nothing is scheduled while a scroll is already pending, while the view is detached, or
        // while the user is dragging or the list is settling.
        if (followLatestScheduled || !isAttachedToWindow || scrollState != SCROLL_STATE_IDLE) {
            return
        }
        followLatestScheduled = true
        postOnAnimation {
            followLatestScheduled = false
            // The conditions are checked again because the state may change before the frame runs.
            if (running && scrollState == SCROLL_STATE_IDLE && canScrollVertically(1)) {
                // Asks for the largest possible scroll, so the list moves as far down as its
                // layout manager allows.
                scrollBy(0, Int.MAX_VALUE)
            }
        }
    }

    private fun updateStickyReasoningHeaders() {
        val topInset = paddingTop
        var anyChildSticks = false
        for (index in 0 until childCount) {
            val row = getChildAt(index) as? CollapsibleLayout ?: continue
            // With a top padding of 24, a row whose top is at -40 gets an offset of 64, and a row
            // whose top is at 30 gets 0.
            val stickyOffset = (topInset - row.top).coerceAtLeast(0)
            // The call comes before the or, so every row gets its offset even after an earlier row
            // has been found to stick.
            anyChildSticks = row.setAggregateStickyOffset(stickyOffset) || anyChildSticks
        }
        if (suppressTopFade != anyChildSticks) {
            suppressTopFade = anyChildSticks
            // Redraws only when the flag flips, so the fading edge is updated without redrawing on
            // every scroll.
            invalidate()
        }
    }
}
