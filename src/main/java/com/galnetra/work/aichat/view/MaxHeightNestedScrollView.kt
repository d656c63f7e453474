/*
 * A nested scroll view with an animated ring background whose measured height is capped by
 * maxHeight and by the height limit its parent last passed down. maxHeight starts from
 * Dimens.maxHeight, and setMaxHeight changes it and requests a new layout; Int.MAX_VALUE turns the
 * cap off and passes the parent's spec through unchanged. applyAggregateDetailStyle switches the
 * view to an uncapped, borderless, inset variant with no fading edge. At the start of each touch
 * gesture the view keeps its parent from intercepting whenever it can scroll.
 */
package com.galnetra.work.aichat.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.core.widget.NestedScrollView

import unnamed.AnimationUtil
import unnamed.AppUtils
import unnamed.Dimens
import unnamed.LoadingRingDrawable

class MaxHeightNestedScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NestedScrollView(context, attrs, defStyleAttr) {

    private val cotBackground = LoadingRingDrawable(context)
    private var runningBorder = false
    /**
     * Int.MAX_VALUE means no cap: onMeasure then forwards the parent's height spec untouched.
     */
    private var maxHeight = Int.MAX_VALUE

    /** Last non-zero height handed down by an AT_MOST or EXACTLY parent; [Int.MAX_VALUE] until one arrives. */
    var lastParentConstraint: Int = Int.MAX_VALUE
        private set

    init {
        setCotDetailInsets(Dimens.horizontalPadding(), Dimens.detailVerticalInset())
        maxHeight = Dimens.maxHeight()
        lastParentConstraint = Int.MAX_VALUE
        background = cotBackground
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        isVerticalFadingEdgeEnabled = true
        setFadingEdgeLength(Dimens.fadingEdgeLength())
    }

    fun setCotDetailInsets(horizontalPx: Int, verticalPx: Int) {
        setPadding(horizontalPx, verticalPx, horizontalPx, verticalPx)
    }

    fun setRunningBorder(running: Boolean) {
        runningBorder = running
        // The ring animates only when the border is running and animators are enabled.
        cotBackground.setRunning(running && AnimationUtil.isAnimatorEnabled(context))
    }

    fun setMaxHeight(maxHeight: Int) {
        this.maxHeight = maxHeight
        // The new cap takes effect at the next measure pass.
        requestLayout()
    }

    /** Switches to the embedded detail style: no border or background, a left inset and a
     *  bottom padding only, no height cap and no fading edge. */
    fun applyAggregateDetailStyle() {
        // Stops the ring animation before the ring drawable is dropped as the background.
        setRunningBorder(false)
        background = null
        setPadding(
            Dimens.basePadding() + Dimens.nestedIndent(),
            0,
            0,
            AppUtils.dpToPx(10).toInt(),
        )
        // Turns the cap off, so onMeasure passes the parent's spec straight through.
        setMaxHeight(Int.MAX_VALUE)
        isVerticalFadingEdgeEnabled = false
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = MeasureSpec.getMode(heightMeasureSpec)
        // Remember the last real height constraint from the parent.
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            val sz = MeasureSpec.getSize(heightMeasureSpec)
            // A zero size is skipped, so a zero-height pass does not reduce the cap to 0.
            if (sz > 0) lastParentConstraint = sz
        }
        val constrained = if (maxHeight != Int.MAX_VALUE) {
            // An UNSPECIFIED parent gives no cap, so only maxHeight applies.
            val cap = if (mode == MeasureSpec.UNSPECIFIED) maxHeight else minOf(maxHeight, lastParentConstraint)
            MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST)
        } else heightMeasureSpec
        super.onMeasure(widthMeasureSpec, constrained)
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        cotBackground.setAttached(true)
        cotBackground.setRunning(
            runningBorder && AnimationUtil.isAnimatorEnabled(context)
        )
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // The intercept choice is made once per gesture, when it starts, from whether the view
            // can scroll either way.
            parent?.requestDisallowInterceptTouchEvent(canScrollVertically(-1) || canScrollVertically(1))
        }
        return super.dispatchTouchEvent(ev)
    }

    public override fun onDetachedFromWindow() {
        // Detaches the ring drawable from the window before the view itself detaches.
        cotBackground.setAttached(false)
        super.onDetachedFromWindow()
    }
}
