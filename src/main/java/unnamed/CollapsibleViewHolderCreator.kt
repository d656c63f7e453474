/*
 * Builds the view holder for a collapsible list row: a CollapsibleLayout that fills the list
 * width, wraps its content height and has margins on three sides, passed with the page tracking
 * info to SessionsSpawnViewHolder.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.view.CollapsibleLayout

class CollapsibleViewHolderCreator : ViewHolderCreator {

    override fun createViewHolder(context: Context, parent: ViewGroup, pageInfo: PageTrackInfo): BindableViewHolder<*> {
        val layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
        val resources = context.resources
        // A parent can set its own inset by tagging itself with an Int under this id; a missing
        // tag, or one of another type, falls back to Dimens.horizontalInset().
        val horizontalInset = parent.getTag(R.id.tag_cot_horizontal_inset) as? Int
            ?: Dimens.horizontalInset()

        // Start and end get the same value, so the row is inset evenly on both sides in either
        // layout direction.
        layoutParams.setMarginStart(horizontalInset)
        layoutParams.setMarginEnd(horizontalInset)
        layoutParams.bottomMargin = resources.getDimensionPixelOffset(R.dimen.work_aichat_tool_item_bottom_margin)

        val collapsibleLayout = CollapsibleLayout(context).apply {
            this.layoutParams = layoutParams
        }

        val holder = SessionsSpawnViewHolder(pageInfo, collapsibleLayout)
        return holder
    }
}
