/*
 * Builds the RecyclerView row for the create-agent entry. The row is a CollapsibleLayout that
 * fills the parent's width, wraps its content's height, and gets margins from dimension resources.
 * It is then wrapped in a CreateAgentViewHolder that also holds the page tracking info.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.view.CollapsibleLayout

class CreateAgentViewHolderCreator : ViewHolderCreator {
    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo
    ): BindableViewHolder<*> =
        CollapsibleLayout(context).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            ).apply {
                // One horizontal-margin value is applied to both start and end, so the row is
                // inset evenly; start/end follow the layout direction in right-to-left locales.
                context.resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
                    .also {
                        setMarginStart(it)
                        setMarginEnd(it)
                    }
                bottomMargin =
                    context.resources.getDimensionPixelOffset(R.dimen.work_aichat_tool_item_bottom_margin)
            }
        }.let { CreateAgentViewHolder(pageInfo, it) }
}
