/*
 * Builds the view holder for a collapsible task-list item. It creates a new CollapsibleLayout that
 * fills the parent's width and wraps its content height. Horizontal and bottom margins come from
 * the shared tool-item dimension resources. The layout and the page tracking info go into a
 * TaskListViewHolder. parent is never read, so the layout is not inflated from or attached to it
 * here.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.components.tools.task.TaskListViewHolder
import com.galnetra.work.aichat.view.CollapsibleLayout

class TaskCollapsibleViewHolderCreator : ViewHolderCreator {
    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo
    ): BindableViewHolder<*> {
        val lp = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
        // One dimension sets both start and end margins, so the item is inset equally on each
        // side.
        val horizontalMargin = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
        lp.marginStart = horizontalMargin
        lp.marginEnd = horizontalMargin
        lp.bottomMargin = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_tool_item_bottom_margin)
        val collapsibleLayout = CollapsibleLayout(context)
        collapsibleLayout.layoutParams = lp
        return TaskListViewHolder(pageInfo, collapsibleLayout)
    }
}
