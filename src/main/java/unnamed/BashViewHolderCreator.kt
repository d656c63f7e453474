/*
 * Builds the view for one list row: a full-width, content-height CollapsibleLayout with horizontal
 * and bottom margins taken from dimension resources. It wraps that view in a
 * CollapsibleAttributesViewHolder, which also gets the page tracking info.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.view.CollapsibleLayout

class BashViewHolderCreator : ViewHolderCreator {
    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo,
    ): BindableViewHolder<*> {
        val layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        )
        context.resources.apply {
            // The same offset goes on both the start and end margins, so the row is inset evenly
            // on both sides.
            val horizontalMargin = getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
            layoutParams.marginStart = horizontalMargin
            layoutParams.marginEnd = horizontalMargin
            layoutParams.bottomMargin = getDimensionPixelOffset(R.dimen.work_aichat_tool_item_bottom_margin)
        }
        val view = CollapsibleLayout(context).apply {
            this.layoutParams = layoutParams
            // The header's own horizontal padding is set to zero, so only the margins above set
            // the header's side inset.
            setHeaderPaddingHorizontal(0)
        }
        return CollapsibleAttributesViewHolder(pageInfo, view)
    }
}
