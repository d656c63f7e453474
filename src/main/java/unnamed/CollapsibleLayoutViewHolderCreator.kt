/*
 * Builds the view holder for a collapsible item in a RecyclerView list. A vertical LinearLayout
 * root fills the width and takes its side and bottom margins from dimension resources. It wraps a
 * single CollapsibleLayout, and both views are passed to PermissionViewHolder with the page
 * tracking info so the holder can reach the collapsible child directly.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.view.CollapsibleLayout

internal class CollapsibleLayoutViewHolderCreator: ViewHolderCreator {
    override fun createViewHolder(context: Context, parent: ViewGroup, pageInfo: PageTrackInfo): BindableViewHolder<*> {
        val rootView = LinearLayout(context)
        rootView.orientation = LinearLayout.VERTICAL
        // RecyclerView.LayoutParams are used because the RecyclerView attaches this root itself;
        // the margins set here space items apart.
        val rootParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
        rootParams.marginStart = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
        rootParams.marginEnd = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
        rootParams.bottomMargin = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_tool_item_bottom_margin)
        rootView.layoutParams = rootParams

        val collapsibleLayout = CollapsibleLayout(context)
        collapsibleLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Header padding values are given in dp and converted to pixels before being passed.
        collapsibleLayout.setHeaderPadding(0,AppUtils.dpToPx(10).toInt(),AppUtils.dpToPx(6).toInt())
        rootView.addView(collapsibleLayout)
        return PermissionViewHolder(pageInfo, rootView, collapsibleLayout)
    }
}
