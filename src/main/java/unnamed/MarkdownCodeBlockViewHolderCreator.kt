/*
 * Builds RecyclerView view holders for markdown code blocks: each call creates a new code block
 * view, gives it full-width and content-height layout params with horizontal and vertical spacing
 * from dimension resources, and wraps it with the page tracking info.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.components.markdown.items.codeblock.MarkdownCodeBlockView

/**
 * MarkdownCodeBlockView 的 RecyclerView Factory。
 *
 */
class MarkdownCodeBlockViewHolderCreator :
    ViewHolderCreator {

    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo
    ): BindableViewHolder<*> {
        val view = MarkdownCodeBlockView(context)
        val layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
        // getDimensionPixelOffset truncates each dimension to whole pixels, and start and end
        // share one value so the block is inset the same amount on both sides.
        context.resources.also { resources ->
            val margin = resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
            layoutParams.marginStart = margin
            layoutParams.marginEnd = margin
            layoutParams.topMargin = resources.getDimensionPixelOffset(R.dimen.work_aichat_item_spacing_top)
            layoutParams.bottomMargin = resources.getDimensionPixelOffset(R.dimen.work_aichat_item_spacing_bottom)
        }
        view.layoutParams = layoutParams
        return MarkdownCodeBlockViewHolder(view, pageInfo)
    }
}
