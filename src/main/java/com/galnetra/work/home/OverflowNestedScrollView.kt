/*
 * A NestedScrollView that ignores touches, nested scrolls and vertical-scroll queries while its
 * child fits inside the padded height, so gestures go to its ancestors instead.
 */
package com.galnetra.work.home

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.widget.NestedScrollView

class OverflowNestedScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NestedScrollView(context, attrs, defStyleAttr) {

    private fun canScrollContent(): Boolean {
        val content = getChildAt(0) ?: return false
        val visibleHeight = height - paddingTop - paddingBottom
        // The one-pixel slack keeps rounding differences from making content that fits count as
        // scrollable.
        return visibleHeight > 0 && content.height > visibleHeight + 1
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        canScrollContent() && super.onInterceptTouchEvent(ev)

    /**
     * Returning false leaves the touch unconsumed, so ancestors can handle it.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean =
        canScrollContent() && super.onTouchEvent(ev)

    override fun onStartNestedScroll(child: View, target: View, axes: Int, type: Int): Boolean =
        canScrollContent() && super.onStartNestedScroll(child, target, axes, type)

    override fun canScrollVertically(direction: Int): Boolean =
        canScrollContent() && super.canScrollVertically(direction)
}
