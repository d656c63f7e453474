/*
 * Builds a RecyclerView row holder whose view is a new CollapsibleLayout that fills the width and
 * wraps its content height, with margins taken from dimension resources; the page tracking info is
 * passed on to CollapsibleViewHolder2 along with that view.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.view.CollapsibleLayout

class CollapsibleViewHolderCreator5(
) : ViewHolderCreator {

    override fun createViewHolder(context: Context, parent: ViewGroup, pageInfo: PageTrackInfo): BindableViewHolder<*> {

        // Start and end share one horizontal margin resource, and getDimensionPixelOffset
        // truncates each dimension to whole pixels.
        val layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT).apply {
            marginStart = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
            marginEnd = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
            bottomMargin = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_tool_item_bottom_margin)
        }

        val collapseLayout = CollapsibleLayout(context).apply {
            this.layoutParams = layoutParams
        }

        return CollapsibleViewHolder2(pageTrackInfo = pageInfo, view = collapseLayout)
    }

}
