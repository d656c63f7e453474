/*
 * Creates a MarkdownTextView styled for chat rows and wraps it in a MarkdownTextHolder with the
 * page tracking info and the optional link-click and text-selection callbacks. The parent view
 * group is not used, so each view gets its own layout params here.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.components.markdown.items.text.MarkdownTextView
import com.galnetra.work.aichat.model.ChatItem

class MarkdownTextViewHolderCreator(
    private val onMarkdownLinkClick: ((url: String, item: ChatItem?) -> Unit)? = null,
    private val onTextSelection: (() -> Unit)? = null,
) : ViewHolderCreator {

    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo
    ): BindableViewHolder<*> {
        val textView = MarkdownTextView(context).apply {
            // Full width and content height, with one shared horizontal margin on both sides and
            // separate top and bottom item spacing, all read from dimension resources.
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
                marginEnd = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
                topMargin = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_item_spacing_top)
                bottomMargin = context.resources.getDimensionPixelOffset(R.dimen.work_aichat_item_spacing_bottom)
            }
            // Adds 4 dp, converted to pixels, of extra spacing with a multiplier of 1, so each
            // line grows by a fixed amount and not by a ratio.
            setLineSpacing(AppUtils.dpToPx(4).toFloat(), 1f)
            // Scaled pixels make the size follow the user's font scale setting.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
        }
        return MarkdownTextHolder(
            pageInfo,
            textView,
            onMarkdownLinkClick,
            onTextSelection,
        )
    }
}
