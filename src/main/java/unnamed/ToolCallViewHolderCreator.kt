/*
 * Creates one tool-call row per call: a new CollapsibleLayout, full width and wrap-content, with
 * side and bottom margins read from dimension resources, wrapped in a CollapsibleTextHolder that
 * also receives the page tracking info.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.view.CollapsibleLayout

class ToolCallViewHolderCreator : ViewHolderCreator {

    override fun createViewHolder(context: Context, parent: ViewGroup, pageInfo: PageTrackInfo): BindableViewHolder<*> {
        // RecyclerView.LayoutParams is used because the layout becomes a RecyclerView item; both
        // side margins share one dimension, so the row is inset equally on each side.
        val layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            val horizontalMargin = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
            marginStart = horizontalMargin
            marginEnd = horizontalMargin
            bottomMargin = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_tool_item_bottom_margin)
        }
        val collapsibleLayout = CollapsibleLayout(context).apply {
            // The this. qualifier is needed because the local val of the same name would otherwise
            // shadow the view's property.
            this.layoutParams = layoutParams
        }
        return CollapsibleTextHolder(pageInfo, collapsibleLayout)
    }
}
