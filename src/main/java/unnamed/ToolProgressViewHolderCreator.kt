/*
 * Builds a new progress row on each call, sized to full width and wrap-content, with margins from
 * dimension resources. The row is passed to a TimeViewHolder along with the page tracking info, so
 * no layout or holder is shared between rows.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.view.CollapsibleLayout

/**
 * Same row setup as the tool-call creator, but it binds TimeViewHolder.
 */
class ToolProgressViewHolderCreator : ViewHolderCreator {

    override fun createViewHolder(context: Context, parent: ViewGroup, pageInfo: PageTrackInfo): BindableViewHolder<*> {
        // Both side margins use one dimension so the row is inset symmetrically; the bottom margin
        // adds space below each tool row.
        val layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            val horizontalMargin = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
            marginStart = horizontalMargin
            marginEnd = horizontalMargin
            bottomMargin = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_tool_item_bottom_margin)
        }
        val collapsibleLayout = CollapsibleLayout(context).apply {
            // The this. qualifier is needed because the local layoutParams would otherwise shadow
            // the view's property.
            this.layoutParams = layoutParams
        }
        return TimeViewHolder(pageInfo, collapsibleLayout)
    }
}
