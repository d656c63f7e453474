/*
 * Binds an McpCallItem into a CollapsibleLayout. The constructor wraps one 12sp text view in a
 * MaxHeightNestedScrollView, installs it as the collapsible content and sets the mcp_call tool
 * icon once. onBind only updates the title, the text and whether the section can expand.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.galnetra.android.app.R
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.aichat.view.MaxHeightNestedScrollView

class McpCallViewHolder(
    pageTrackInfo: PageTrackInfo,
    itemView: CollapsibleLayout
) : BindableViewHolder<McpCallItem>(itemView, pageTrackInfo) {

    private val collapsibleLayout = itemView
    private val textView: AppCompatTextView = AppCompatTextView(itemView.context).apply {
        setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
        textSize = 12f
    }

    init {
        val scrollView = MaxHeightNestedScrollView(collapsibleLayout.context).apply {
            addView(textView)
        }
        collapsibleLayout.setCollapseContentView(scrollView)
        collapsibleLayout.setIconRes(ToolIconHelper.toolNameToDrawable("mcp_call"))
    }

    override fun onBind(item: McpCallItem) {
        collapsibleLayout.setTitle(item.title)
        // Empty content makes the section non-expandable, so no blank body can be opened.
        collapsibleLayout.setExpandable(item.content.isNotEmpty())
        textView.text = item.content
    }
}
