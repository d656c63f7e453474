/*
 * Builds the RecyclerView holder for a collapsible tool entry. The view is a CollapsibleLayout
 * created in code, not inflated, sized to full width and its own height. It gets horizontal
 * margins from the content margin dimension and a bottom gap from the tool item dimension, then
 * goes to a CollapsibleToolViewHolder with the page tracking info.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.view.CollapsibleLayout

/**
 * Factory for collapsible tool call views
 */
class CollapsibleToolCreator : ViewHolderCreator {
    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo
    ): BindableViewHolder<*> {
        val layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )


        val resources  = context.resources
        layoutParams.marginStart =
            resources.getDimensionPixelOffset(
                R.dimen.work_aichat_content_horizontal_margin
            )
        // The end margin copies the start value so the item is inset equally on both sides, even
        // in right-to-left layouts.
        layoutParams.marginEnd =
            layoutParams.marginStart
        layoutParams.bottomMargin =
            resources.getDimensionPixelOffset(
                R.dimen.work_aichat_tool_item_bottom_margin
            )

        // The parent argument is never used here, so these params are the only sizing the view
        // gets before it is attached.
        val collapsibleLayout = CollapsibleLayout(context).apply {
            setLayoutParams(layoutParams)
        }

        return CollapsibleToolViewHolder(pageInfo, collapsibleLayout)
    }
}
