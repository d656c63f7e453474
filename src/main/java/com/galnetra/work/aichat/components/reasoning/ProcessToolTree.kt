/*
 * Lays out stacked rows indented from the start, with a one-pixel-wide outline-coloured vertical
 * line near the start edge spanning the full height. Rows are added in order, and each row after
 * the first gets a top margin.
 */
package com.galnetra.work.aichat.components.reasoning

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import unnamed.Dimens
import unnamed.dpToPx

class ProcessToolTree(
    context: Context,
    rowsInset: Int = 24.dpToPx.toInt()
) : FrameLayout(context) {
    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    init {
        addView(rows, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = rowsInset
        })
        // Added after the rows container, so the guide line is drawn above any row content it
        // overlaps.
        addView(View(context).apply { setBackgroundColor(ContextCompat.getColor(context, R.color.work_outline_action)) },
            LayoutParams(1.dpToPx.toInt(), LayoutParams.MATCH_PARENT).apply { marginStart = 8.dpToPx.toInt() })
    }

    fun addRow(row: View, height: Int) {
        rows.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height).apply {
            // The count is read before this row is added, so only the first row has no top gap.
            if (rows.childCount > 0) topMargin = 8.dpToPx.toInt()
        })
    }

    /**
     * Tool rows use the standard row height.
     */
    fun addToolRow(row: ProcessTitleView) = addRow(row, Dimens.rowHeight)
}
