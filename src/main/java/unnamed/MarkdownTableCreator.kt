/*
 * Builds view holders for markdown table items. It inflates the table layout, gives its
 * MdTableLayout a TableBorderDrawable background and sets RecyclerView layout params with content
 * margins. It then hands the view, page tracking info and link-click callback to
 * MarkdownTableViewHolder.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.components.markdown.items.table.MarkdownTableViewHolder
import com.galnetra.work.aichat.components.markdown.items.table.MdTableLayout
import com.galnetra.work.aichat.model.ChatItem

/**
 * ViewHolderCreator responsible for Markdown Table
 */
class MarkdownTableCreator(
    val onMarkdownLinkClick: ((link: String, item: ChatItem?) -> Unit)?
) : ViewHolderCreator {

    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo
    ): BindableViewHolder<*> {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.layout_item_markdown_table, parent, false)

        // The !! throws NullPointerException if the inflated layout lacks md_table_layout, so the
        // layout file and this id must stay in step.
        val tableLayout = view.findViewById<MdTableLayout>(R.id.md_table_layout)!!
        tableLayout.background = TableBorderDrawable(tableLayout, false)

        // Full width, with start and end margins from the same horizontal dimension, keeps the
        // table inset equally on both sides; top and bottom take their own item spacing
        // dimensions.
        val containerLayoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            marginStart = context.resources.getDimensionPixelOffset(
                R.dimen.work_aichat_content_horizontal_margin
            )
            marginEnd = context.resources.getDimensionPixelOffset(
                R.dimen.work_aichat_content_horizontal_margin
            )
            topMargin = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_item_spacing_top)
            bottomMargin = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_item_spacing_bottom)
        }
        view.layoutParams = containerLayoutParams

        return MarkdownTableViewHolder(view, pageInfo, tableLayout, onMarkdownLinkClick)
    }
}
