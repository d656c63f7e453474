/*
 * Lays out, measures and passes touches to the WebView that WidgetView hosts as child 0, keeping
 * it inside the padding. Every touch event goes to the nested scroll controller first.
 */
package com.galnetra.work.aichat.components.markdown.items.widget

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

internal class WidgetWebContainer(context: Context, private val widget: WidgetView) : FrameLayout(context) {

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Sizes may never go negative: with a container narrower than its padding, right equals
        // left.
        widget.hostedWebChild()?.layout(
            paddingLeft,
            paddingTop,
            (width - paddingRight).coerceAtLeast(paddingLeft),
            (height - paddingBottom).coerceAtLeast(paddingTop),
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val contentWidth = (measuredWidth - paddingLeft - paddingRight).coerceAtLeast(0)
        val contentHeight = (measuredHeight - paddingTop - paddingBottom).coerceAtLeast(0)
        // The child is measured only when the area inside the padding is non-zero.
        if (contentWidth > 0 && contentHeight > 0) {
            val exactWidth = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY)
            val exactHeight = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
            widget.hostedWebChild()?.measure(exactWidth, exactHeight)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        widget.nestedScrollController.onTouchEvent(ev)
        val child = widget.hostedWebChild()
        // With no hosted child, the container handles touches normally.
        if (child == null) return super.dispatchTouchEvent(ev)

        // Move the event into the child's coordinates so gestures land on the hosted WebView.
        ev.offsetLocation(-child.left.toFloat(), -child.top.toFloat())
        val result = child.dispatchTouchEvent(ev)
        ev.offsetLocation(child.left.toFloat(), child.top.toFloat())
        return result
    }
}
