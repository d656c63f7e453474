/*
 * Creates each tool item view holder as a CollapsibleLayout sized to full width and content
 * height, with margins read from dimension resources. The layout is handed to AskUserViewHolder
 * together with the page tracking info.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.view.CollapsibleLayout

class ToolItemViewHolderCreator : ViewHolderCreator {
        override fun createViewHolder(context: Context, parent: ViewGroup, pageInfo: PageTrackInfo): BindableViewHolder<*> {
            val layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT).apply {
                val resources = context.resources
                val hMargin = resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
                marginStart = hMargin
                marginEnd = hMargin
                bottomMargin = resources.getDimensionPixelOffset(R.dimen.work_aichat_tool_item_bottom_margin)
            }
            // Inside apply, the local layoutParams shadows the view's property, so this. is needed
            // to assign it to the view.
            val view = CollapsibleLayout(context).apply { this.layoutParams = layoutParams }
            return AskUserViewHolder(pageInfo, view)
        }
    }
