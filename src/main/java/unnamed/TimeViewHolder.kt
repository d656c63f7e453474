/*
 * View holder for a time tool result: at construction a text view inside a scrolling container
 * becomes the collapsible layout's content, and each bind sets the title, the text and whether the
 * layout can expand.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.aichat.view.MaxHeightNestedScrollView

class TimeViewHolder(
    pageTrackInfo: PageTrackInfo,
    private val collapsibleLayout: CollapsibleLayout
) : BindableViewHolder<TimeItem>(collapsibleLayout, pageTrackInfo) {

    /**
     * Created once per holder and reused on every bind, with 12sp text in the on-primary color.
     */
    private val textView = AppCompatTextView(itemView.context).apply {
        setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
        setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            12f
        )
    }

    init {
        collapsibleLayout.setCollapseContentView(
            MaxHeightNestedScrollView(itemView.context).apply {
                addView(textView)
            }
        )
        // Set the icon to match the tool
        val iconRes = ToolIconHelper.toolNameToDrawable("get_time")
        collapsibleLayout.setIconRes(iconRes)
    }

    override fun onBind(model: TimeItem) {
        collapsibleLayout.setTitle(model.title)
        // An empty result makes the layout non-expandable, so there is no empty panel to open.
        collapsibleLayout.setExpandable(model.resultContent.isNotEmpty())
        textView.text = model.resultContent
    }
}
