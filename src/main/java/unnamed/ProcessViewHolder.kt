/*
 * Shows a collapsible process step. Its label becomes the title, and its result text sits inside a
 * height-limited scroll view that expands only when there is a result. The content view and its
 * rounded, outlined background are built in code once per holder and reused across binds.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.galnetra.android.app.R
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.aichat.view.MaxHeightNestedScrollView

class ProcessViewHolder(
    pageTrackInfo: PageTrackInfo,
    private val collapsibleLayout: CollapsibleLayout
) : BindableViewHolder<ProcessItem>(collapsibleLayout, pageTrackInfo) {

    private val strokeWidth = AppUtils.dpToPx(0.5).toInt()

    private val cornerRadius = itemView.resources.getDimensionPixelOffset(R.dimen.dimen_standard_s2).toFloat()

    private val padding = itemView.resources.getDimensionPixelOffset(R.dimen.dimen_standard_s2)

    /**
     * Declared after padding, cornerRadius and strokeWidth because property initializers run in
     * order; moved above them, it would read zeros.
     */
    private val contentTextView = AppCompatTextView(itemView.context).apply {
        setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        setPadding(padding, padding, padding, padding)

        background = GradientDrawable().apply {
            setColor(ContextCompat.getColor(context, R.color.color_FAFAFA))
            cornerRadius = this@ProcessViewHolder.cornerRadius
            setStroke(strokeWidth, ContextCompat.getColor(context, R.color.accio_outline_light_grey))
        }
    }

    init {
        val scrollView: NestedScrollView = MaxHeightNestedScrollView(itemView.context)
        scrollView.addView(contentTextView)
        collapsibleLayout.setCollapseContentView(scrollView)
        // The icon is fixed by the process tool name, so it is set once here rather than on every
        // bind.
        collapsibleLayout.setIconRes(ToolIconHelper.toolNameToDrawable("process"))
    }

    override fun onBind(item: ProcessItem) {
        collapsibleLayout.setTitle(item.label)
        // An empty result leaves nothing to show, so the section cannot be expanded.
        collapsibleLayout.setExpandable(item.result.isNotEmpty())
        contentTextView.text = item.result
    }
}
