/*
 * Builds a CollapsibleTextViewHolder in code, without inflating a layout: a new CollapsibleLayout
 * spans the full width, wraps its content height and takes horizontal and bottom margins from
 * dimension resources.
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

class WebFetchViewHolderCreator : ViewHolderCreator {
    override fun createViewHolder(context: Context, parent: ViewGroup, pageInfo: PageTrackInfo): BindableViewHolder<*> {
        // The view is created without a parent, so these RecyclerView params are what give it its
        // size and margins in the list.
        val layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
        val resource = context.resources
        val margin = resource.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
        // marginStart and marginEnd, rather than left and right, follow the layout direction, so
        // the margins mirror in right-to-left locales.
        layoutParams.marginStart = margin
        layoutParams.marginEnd = margin
        layoutParams.bottomMargin = resource.getDimensionPixelOffset(R.dimen.work_aichat_tool_item_bottom_margin)

        val collapsibleLayout = CollapsibleLayout(context).apply {
            this.layoutParams = layoutParams
        }

        return CollapsibleTextViewHolder(pageInfo, collapsibleLayout)
    }

}
