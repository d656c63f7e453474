/*
 * Builds the item view for a task card in a RecyclerView: a CollapsibleLayout spanning the
 * parent's width, sized to its content and inset by dimension-resource margins, handed with the
 * page tracking info to TaskCardViewHolder.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.components.tools.task.TaskCardViewHolder
import com.galnetra.work.aichat.view.CollapsibleLayout

class AiChatTaskViewHolderCreator : ViewHolderCreator {
    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo,
    ): BindableViewHolder<*> {
        val layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        // getDimensionPixelOffset truncates the dimension to whole pixels, and the same value sets
        // both start and end margins so the card is inset evenly.
        context.resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin).apply {
            layoutParams.marginStart = this
            layoutParams.marginEnd = this
        }
        context.resources.getDimensionPixelOffset(R.dimen.work_aichat_tool_item_bottom_margin).apply {
            layoutParams.bottomMargin = this
        }

        val itemView = CollapsibleLayout(context).apply {
            // The margins only take effect because these params are attached to the view before
            // the holder is created.
            this.layoutParams = layoutParams
        }

        return TaskCardViewHolder(pageInfo, itemView)
    }
}
