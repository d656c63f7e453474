/*
 * Places visible children two per row in equal-width columns. onMeasure measures each child at
 * exactly the column width with unbounded height, and stores each row's tallest child in
 * rowHeights. onLayout reads those heights to move down row by row. Both passes skip the same GONE
 * children, which keeps the pairing aligned.
 */
package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product

import android.content.Context
import android.view.View
import android.view.ViewGroup
import unnamed.AppUtils
import kotlin.math.max

class ProductTwoColumnLayout(
    context: Context,
) : ViewGroup(context) {
    /**
     * Holds one entry per row; onMeasure fills it and onLayout reads it.
     */
    private val rowHeights = mutableListOf<Int>()
    //放置在每一个位置
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        //列宽
        val columnWidth = max(0, (width - paddingLeft - paddingRight - columnGap) / 2)
        var x = paddingLeft
        var y = paddingTop
        var column = 0
        var row = 0
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == View.GONE) continue
            //一行共计两列
            val left = x + if (column == 0) 0 else columnWidth + columnGap
            // Children sit at the top of their row, so a shorter card leaves empty space under it.
            child.layout(left, y, left + child.measuredWidth, y + child.measuredHeight)

            if (column == 1) {
                // Falls back to the child's own height if no row height was recorded.
                y += (rowHeights.getOrNull(row) ?: child.measuredHeight) + rowGap
                row += 1
                column = 0
            } else {
                column = 1
            }
        }
    }
    //测量，宽度，高度
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // For example, a 300px content width and an 8px gap give two 146px columns.
        val columnWidth = max(0, (width - columnGap) / 2)
        val childWidthSpec = MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY)
        //0，不受其约束
        val childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)

        //缓存
        rowHeights.clear()
        //一行（一行两列）最大高度
        var rowHeight = 0
        var column = 0
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == View.GONE) continue

            child.measure(childWidthSpec, childHeightSpec)
            if (column == 0) {
                rowHeight = child.measuredHeight//行最大高度，对齐
                column = 1
            } else {
                rowHeight = max(rowHeight, child.measuredHeight)
                rowHeights += rowHeight
                column = 0
            }
        }
        // An odd count leaves a last row with one child, and that child's height is added here.
        if (column == 1) rowHeights += rowHeight
        //所有行高度
        //行高度 + 行间距
        val contentHeight = rowHeights.sum() +
            rowGap * max(0, rowHeights.size - 1) +
            paddingTop +
            paddingBottom
        //设置自身尺寸
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(contentHeight, heightMeasureSpec),
        )
    }
    //列间距与行间距
    companion object {
        //列间距
        private val columnGap by lazy { AppUtils.dpToPx(8).toInt() }

        /**
         * Both gaps are converted from 8dp once, on first use.
         */
        private val rowGap by lazy { AppUtils.dpToPx(8).toInt() }
    }
}
