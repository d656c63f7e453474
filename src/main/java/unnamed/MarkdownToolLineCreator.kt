/*
 * Builds the RecyclerView holder for one markdown tool line. It inflates the line layout without
 * attaching it to the parent. It then replaces the inflated layout params with full-width,
 * wrap-height params that carry the standard content inset and item spacing, and wraps the view in
 * a ToolViewHolder.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator

/**
 * Factory for markdown tool call lines
 */
class MarkdownToolLineCreator : ViewHolderCreator {
    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo
    ): BindableViewHolder<*> {
        // The parent is passed only so the inflater can resolve the root's layout attributes;
        // false keeps the view detached, since RecyclerView attaches it itself.
        val view = LayoutInflater.from(context)
            .inflate(
                R.layout.layout_item_markdown_tool_line,
                parent,
                false
            )

        val layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )


        val resources  = context.resources
        layoutParams.marginStart =
            resources.getDimensionPixelOffset(
                R.dimen.work_aichat_content_horizontal_margin
            )
        layoutParams.marginEnd =
            layoutParams.marginStart
        layoutParams.topMargin =
            resources.getDimensionPixelOffset(
                R.dimen.work_aichat_item_spacing_top
            )
        layoutParams.bottomMargin =
            resources.getDimensionPixelOffset(
                R.dimen.work_aichat_item_spacing_bottom
            )

        // This assignment discards any margins or size the layout file set on its root, so spacing
        // changes belong in these dimensions.
        view.layoutParams = layoutParams

        return ToolViewHolder(view, pageInfo)
    }
}
