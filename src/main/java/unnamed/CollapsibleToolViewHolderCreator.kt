/*
 * Builds a list-item view holder whose view is a full-width, wrap-height CollapsibleLayout with
 * side and bottom margins from dimension resources, wrapped in a WriteSectionViewHolder together
 * with the page tracking info.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.view.CollapsibleLayout

class CollapsibleToolViewHolderCreator : ViewHolderCreator {
    override fun createViewHolder(context: Context, parent: ViewGroup, pageInfo: PageTrackInfo): BindableViewHolder<*> {
        val layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        val res = context.resources
        // Start and end use the same dimension, so the horizontal inset stays symmetric;
        // getDimensionPixelOffset truncates to whole pixels.
        layoutParams.marginStart = res.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
        layoutParams.marginEnd = res.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
        layoutParams.bottomMargin = res.getDimensionPixelOffset(R.dimen.work_aichat_tool_item_bottom_margin)

        val view = CollapsibleLayout(context)
        view.layoutParams = layoutParams
        view.setHeaderPaddingHorizontal(0)

        return WriteSectionViewHolder(pageInfo, view)
    }
}
