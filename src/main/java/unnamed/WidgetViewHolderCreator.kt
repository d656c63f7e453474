/*
 * Creates a WidgetView with chat-row margins and wraps it in a WidgetViewHolder that gets the
 * optional send-message and link-click callbacks. The parent view group is not used, and no text
 * styling is applied, unlike the markdown row.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.components.markdown.items.widget.WidgetView
import com.galnetra.work.aichat.components.markdown.items.widget.WidgetViewHolder

class WidgetViewHolderCreator(
    private val onWidgetSendMessage: ((String) -> Unit)? = null,
    private val onWidgetLinkClick: ((String) -> Unit)? = null,
) : ViewHolderCreator {

    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo
    ): BindableViewHolder<*> {
        val widgetView = WidgetView(context).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            ).apply {
                // The horizontal margin is read once and used for both start and end, from the
                // same dimension resources as the markdown row.
                val horizontal = context.resources.getDimensionPixelOffset(
                    R.dimen.work_aichat_content_horizontal_margin
                )
                marginStart = horizontal
                marginEnd = horizontal
                topMargin = context.resources.getDimensionPixelOffset(
                    R.dimen.work_aichat_item_spacing_top
                )
                bottomMargin = context.resources.getDimensionPixelOffset(
                    R.dimen.work_aichat_item_spacing_bottom
                )
            }
        }
        // The view comes before the page info here, the reverse of the order MarkdownTextHolder
        // takes them in.
        return WidgetViewHolder(
            widgetView,
            pageInfo,
            onWidgetSendMessage,
            onWidgetLinkClick
        )
    }

}
