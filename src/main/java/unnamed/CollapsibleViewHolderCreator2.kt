/*
 * Creates a RecyclerView item holder whose root is a single CollapsibleLayout built in code.
 * parent is never used to inflate anything. The layout is full width with content height, and it
 * uses the same horizontal and bottom margin dimensions as the other chat tool items.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.view.CollapsibleLayout

class CollapsibleViewHolderCreator2 : ViewHolderCreator {
    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo
    ): BindableViewHolder<*> {
        // The margins go on the item's own layout params, so the RecyclerView applies the spacing.
        // There is no top margin, so the gap between items comes only from the bottom margin.
        val lp = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT)
        val resources = context.resources
        lp.marginStart = resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
        lp.marginEnd = resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
        lp.bottomMargin = resources.getDimensionPixelOffset(R.dimen.work_aichat_tool_item_bottom_margin)
        val v = CollapsibleLayout(context).apply {
            layoutParams = lp
        }
        return CollapsibleViewHolder(pageInfo, v)
    }
}
