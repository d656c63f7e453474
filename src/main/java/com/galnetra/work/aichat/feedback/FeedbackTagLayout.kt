/*
 * Measures and positions tag views in wrapping rows; onMeasure and onLayout apply the same wrap
 * rule, so the height reserved while measuring matches the rows placed during layout.
 */
package com.galnetra.work.aichat.feedback

import android.content.Context
import android.view.ViewGroup
import kotlin.math.max

/**
 * Lays children out in rows, wrapping to a new row when the next child would not fit,
 * and mirrors horizontal positions for right-to-left layouts.
 */
internal class FeedbackTagLayout(context: Context) : ViewGroup(context) {
    /**
     * Spacing in pixels between tags and between rows; 12dp at density 2 gives 24.5, which
     * truncates to 24.
     */
    private val gap = (12 * resources.displayMetrics.density + .5f).toInt()

    public override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = 0; var y = 0; var row = 0
        repeat(childCount) { index ->
            val v = getChildAt(index)
            // The x > 0 check keeps a child that is wider than the whole row at the start of its
            // row, instead of leaving an empty row before it.
            if (x > 0 && x + v.measuredWidth > width) { x = 0; y += row + gap; row = 0 }
            // With width 300, x 0 and a 120px child, RTL places the child at 300 - 0 - 120 = 180.
            val left = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - x - v.measuredWidth else x
            v.layout(left, y, left + v.measuredWidth, y + v.measuredHeight)
            x += v.measuredWidth + gap; row = max(row, v.measuredHeight)
        }
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        var x = 0; var y = 0; var row = 0
        repeat(childCount) { index ->
            val v = getChildAt(index)
            v.measure(
                MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(v.layoutParams.height, MeasureSpec.EXACTLY)
            )
            if (x > 0 && x + v.measuredWidth > maxWidth) { x = 0; y += row + gap; row = 0 }
            x += v.measuredWidth + gap; row = max(row, v.measuredHeight)
        }
        // Height is the last row's top plus its tallest child, with no trailing gap.
        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(y + row, heightMeasureSpec))
    }
}
