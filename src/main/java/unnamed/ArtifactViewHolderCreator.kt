/*
 * Builds each item as a CollapsibleLayout that fills the parent's width and wraps its height. Its
 * start, end and bottom margins come from dimension resources, and its header has no horizontal
 * padding. The layout is then wrapped in a ListSectionViewHolder.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.view.CollapsibleLayout

class ArtifactViewHolderCreator : ViewHolderCreator {
    override fun createViewHolder(context: Context, parent: ViewGroup, pageTrackInfo: PageTrackInfo): BindableViewHolder<*> {
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        val layoutParams = RecyclerView.LayoutParams(-1, -2)
        val resources = context.resources
        val horizontalMargin = resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
        layoutParams.marginStart = horizontalMargin
        layoutParams.marginEnd = horizontalMargin
        val bottomMargin = resources.getDimensionPixelOffset(R.dimen.work_aichat_tool_item_bottom_margin)
        layoutParams.bottomMargin = bottomMargin
        val collapsibleLayout = CollapsibleLayout(context)
        collapsibleLayout.layoutParams = layoutParams
        collapsibleLayout.setHeaderPaddingHorizontal(0)
        return ListSectionViewHolder(pageTrackInfo, collapsibleLayout)
    }
}
