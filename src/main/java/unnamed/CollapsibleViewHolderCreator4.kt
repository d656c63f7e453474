/*
 * Builds a CollapsibleViewHolder whose item view is a CollapsibleLayout, sized to full width and
 * content height. Its start, end and bottom margins come from dimension resources, and its header
 * horizontal padding is set to zero.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.view.CollapsibleLayout

class CollapsibleViewHolderCreator4 : ViewHolderCreator {
    override fun createViewHolder(context: Context, parent: ViewGroup, pageInfo: PageTrackInfo): BindableViewHolder<*> {
        // RecyclerView.LayoutParams are used because the RecyclerView attaches the view. Start and
        // end read the same dimension, so the item is inset by the same amount on both sides.
        val lp = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            val hMargin = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
            marginStart = hMargin
            marginEnd = hMargin
            bottomMargin = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_tool_item_bottom_margin)
        }
        val itemView = CollapsibleLayout(context).apply {
            layoutParams = lp
            setHeaderPaddingHorizontal(0)
        }
        return CollapsibleViewHolder(pageInfo, itemView)
    }
}
