/*
 * Frame layout that measures its scrolling child at full natural height, adds fixed room for the
 * surrounding chrome, and fixes its own height at the smaller of that and its limits.
 */
package com.galnetra.work.home.promotions

import android.content.Context
import android.view.View
import android.widget.FrameLayout

internal class TaskSheetLayout(context: Context) : FrameLayout(context) {
    var maximumHeight = (context.resources.displayMetrics.heightPixels * 0.9f).toInt()
    lateinit var scrollingContent: View

    // Sizes the sheet to its scrolling content plus fixed chrome, capped at the maximum height.
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        scrollingContent.measure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        val intrinsic = scrollingContent.measuredHeight + dp(context, 72)
        // When the parent leaves the height unspecified, maximumHeight is the only limit.
        val specifiedMax = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            maximumHeight
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }
        // Example: 900 px of content plus 216 px (72 dp at 3x density) gives 1116, below a 2160
        // cap; with 3000 px of content the height becomes 2160 and the scroll view scrolls.
        val height = minOf(intrinsic, minOf(maximumHeight, specifiedMax)).coerceAtLeast(1)
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }
}
