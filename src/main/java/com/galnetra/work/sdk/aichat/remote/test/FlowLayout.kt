/*
 * Wraps child views left to right into rows and starts a new row when the next child would pass
 * the usable width, with gaps scaled by screen density. onMeasure works out the total height from
 * those rows, and onLayout repeats the same wrapping rule to place each child. The two passes must
 * break rows at the same children, or children land outside the measured height. GONE children
 * take no space in either pass.
 */
package com.galnetra.work.sdk.aichat.remote.test

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

class FlowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * Truncates toward zero, so at density 1.5 the 6 dp gap becomes 9 px.
     */
    private fun dp(dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()

    private val horizontalSpacing = dp(8)
    private val verticalSpacing = dp(6)

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var totalHeight = paddingTop + paddingBottom
        var lineWidth = 0
        var lineHeight = 0
        var isFirstLine = true

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            val cw = child.measuredWidth
            val ch = child.measuredHeight
            // lineWidth already includes the gap after the previous child. With width 200, gap 8
            // and children 120 and 100 wide, 128 + 100 > 200 wraps the second child. The lineWidth
            // > 0 check keeps an over-wide first child on its own row.
            if (lineWidth + cw > width && lineWidth > 0) {
                totalHeight += lineHeight + verticalSpacing
                lineWidth = cw + horizontalSpacing
                lineHeight = ch
            } else {
                lineWidth += cw + horizontalSpacing
                lineHeight = maxOf(lineHeight, ch)
            }
            if (isFirstLine) {
                totalHeight += lineHeight
                isFirstLine = false
            }
        }
        // add last line
        if (!isFirstLine) {
            // re-measure properly
            totalHeight = paddingTop + paddingBottom
            // This pass reuses the sizes measured above, adds a row's height when the row closes
            // and adds the last open row after the loop. At density 1, rows 40 and 30 high give
            // padding + 40 + 6 + 30.
            lineWidth = 0
            lineHeight = 0
            var lineCount = 0
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child.visibility == View.GONE) continue
                val cw = child.measuredWidth
                val ch = child.measuredHeight
                if (lineWidth + cw > width && lineWidth > 0) {
                    totalHeight += lineHeight + verticalSpacing
                    lineWidth = cw + horizontalSpacing
                    lineHeight = ch
                    lineCount++
                } else {
                    lineWidth += cw + horizontalSpacing
                    lineHeight = maxOf(lineHeight, ch)
                    if (lineCount == 0) lineCount = 1
                }
            }
            totalHeight += lineHeight
        }
        // The width is the spec size as given; only the height comes from the rows.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), totalHeight)
    }

    public override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = width - paddingLeft - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var lineHeight = 0

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            val cw = child.measuredWidth
            val ch = child.measuredHeight
            // x minus paddingLeft matches lineWidth in onMeasure, including the trailing gap, so
            // rows break where the measurement expected.
            if (x + cw - paddingLeft > width && x > paddingLeft) {
                x = paddingLeft
                y += lineHeight + verticalSpacing
                lineHeight = 0
            }
            child.layout(x, y, x + cw, y + ch)
            x += cw + horizontalSpacing
            lineHeight = maxOf(lineHeight, ch)
        }
    }
}
