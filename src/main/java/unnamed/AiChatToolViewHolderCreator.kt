/*
 * Creates the view holder for AI chat tool items. The container is a CollapsibleLayout built in
 * code, spanning the full width with content height and using margins read from dimension
 * resources, and it is returned wrapped in a CodeBlockViewHolder.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.content.res.Resources
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.view.CollapsibleLayout

class AiChatToolViewHolderCreator : ViewHolderCreator {

    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo
    ): BindableViewHolder<*> {
        // RecyclerView.LayoutParams carry the margins that apply when the container is attached as
        // a list item.
        val rawItemLayoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val resources: Resources = context.resources
        val marginHorizontal = resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
        // Using marginStart and marginEnd rather than left and right makes the same offset follow
        // the layout direction, including right-to-left.
        rawItemLayoutParams.marginStart = marginHorizontal
        rawItemLayoutParams.marginEnd = marginHorizontal
        rawItemLayoutParams.bottomMargin =
            resources.getDimensionPixelOffset(R.dimen.work_aichat_tool_item_bottom_margin)
        val container = CollapsibleLayout(context)
        container.layoutParams = rawItemLayoutParams
        return CodeBlockViewHolder(pageInfo, container)
    }
}
