package com.galnetra.work.aichat.components.query

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Query text that is collapsed to a maximum height and reports whether the
 * text is long enough to be expanded.
 */
class UserQueryTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    // 240dp, rounded to the nearest pixel.
    private val collapsedTextMaximumHeight =
        (240 * resources.displayMetrics.density + 0.5f).toInt()
    init {
        maxHeight = collapsedTextMaximumHeight
    }

    /**
     * Whether the current text exceeds the collapsed height and can be
     * expanded/collapsed.
     */
    var isExpandable = false
        private set

    var onExpandableChanged: ((Boolean) -> Unit)? = null

    /**
     * Expand/collapse by changing only maxHeight.
     */
    var isExpanded = false
        set(value) {
            // Skips redundant maxHeight writes, since each one requests a new layout.
            if (field == value) return
            field = value
            // Int.MAX_VALUE lifts the height cap entirely.
            val targetMaxHeight = if (value) Int.MAX_VALUE else collapsedTextMaximumHeight
            if (maxHeight != targetMaxHeight) {
                maxHeight = targetMaxHeight
            }
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Uses the full text layout height rather than measuredHeight, which maxHeight caps, so
        // the view still reports itself expandable while collapsed.
        val measuredTextHeight =
            layout?.height?.plus(compoundPaddingTop + compoundPaddingBottom) ?: 0
        val nextExpandable =
            text.isNotEmpty() && measuredTextHeight > collapsedTextMaximumHeight
        // Notifies only on a change, not on every measure pass.
        if (isExpandable != nextExpandable) {
            isExpandable = nextExpandable
            onExpandableChanged?.invoke(nextExpandable)
        }
    }
}
