/*
 * Builds the view holder for an MCP call item. It creates a new CollapsibleLayout that fills the
 * parent's width and wraps its content height, with horizontal and bottom margins taken from
 * dimension resources. The layout goes into an McpCallViewHolder along with the page tracking
 * info. parent is only part of the signature and is never used.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.view.CollapsibleLayout

class McpCallViewHolderCreator : ViewHolderCreator {
    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo
    ): BindableViewHolder<*> {
        val lp = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        // Start and end share one dimension, so the item is inset equally on both sides.
        val horizontalMargin = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
        lp.marginStart = horizontalMargin
        lp.marginEnd = horizontalMargin
        lp.bottomMargin = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_tool_item_bottom_margin)
        val collapsibleLayout = CollapsibleLayout(context)
        collapsibleLayout.layoutParams = lp
        return McpCallViewHolder(pageInfo, collapsibleLayout)
    }
}
