/*
 * Shows fetched web content as plain text inside a collapsible section marked with the web_fetch
 * tool icon. The text view is built once in init and wrapped in a height-limited nested scroll
 * view, which the layout takes as its collapsible body. Each bind then sets the title, the text,
 * and whether the section may expand.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.aichat.view.MaxHeightNestedScrollView

class CollapsibleTextViewHolder(
    pageTrackInfo: PageTrackInfo,
    private val collapsibleLayout: CollapsibleLayout
) :
    BindableViewHolder<WebFetchItem>(collapsibleLayout, pageTrackInfo) {

    private val contentView: AppCompatTextView

    init {
        val context = itemView.context
        contentView = AppCompatTextView(context).apply {
            setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        }
        val scrollView = MaxHeightNestedScrollView(context).apply {
            addView(contentView)
        }
        collapsibleLayout.setCollapseContentView(scrollView)
        collapsibleLayout.setIconRes(ToolIconHelper.toolNameToDrawable("web_fetch"))
    }

    override fun onBind(model: WebFetchItem) {
        collapsibleLayout.setTitle(model.getTitle())
        // Empty content disables expanding, so a blank body can never be opened.
        collapsibleLayout.setExpandable(model.content.isNotEmpty())
        contentView.text = model.content
    }
}
