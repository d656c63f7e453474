/*
 * Builds a horizontally scrolling RecyclerView for a list card and wraps it, together with
 * pageInfo, in a ListCardViewHolder. The view fills the parent's width, wraps its height and takes
 * its margins from dimension resources.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator

/**
 * 创建 List Card 内部的 RecyclerView
 */
class WorkAiChatViewHolderCreator : ViewHolderCreator {
    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo
    ): BindableViewHolder<*> {
        val recyclerView = RecyclerView(context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // The same dimension is used for the start and end margins, so the content is
                // inset equally on both sides; getDimensionPixelOffset truncates the value to
                // whole pixels.
                val contentHorizontalMargin = resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
                marginStart = contentHorizontalMargin
                marginEnd = contentHorizontalMargin
                topMargin = resources.getDimensionPixelOffset(R.dimen.work_aichat_item_spacing_top)
                bottomMargin = resources.getDimensionPixelOffset(R.dimen.work_aichat_item_spacing_bottom)
            }
            // Passing false for reverseLayout lays items out from the start edge toward the end
            // edge.
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
        return ListCardViewHolder(pageInfo, recyclerView)
    }
}
