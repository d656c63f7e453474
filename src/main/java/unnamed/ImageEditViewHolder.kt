/*
 * Shows an ImageEditItem as a collapsible row, with the label as its title and the result text
 * inside a nested scroll view. The init block builds that content and sets the icon once per
 * holder. onBind only refreshes the title, expandability and text.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.aichat.view.MaxHeightNestedScrollView

class ImageEditViewHolder(
    pageTrackInfo: PageTrackInfo,
    private val collapsibleLayout: CollapsibleLayout
) : BindableViewHolder<ImageEditItem>(
    collapsibleLayout,
    pageTrackInfo
) {

    // 折叠内容中显示结果文本的控件
    private val textView = AppCompatTextView(itemView.context).apply {
        setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    }

    override fun onBind(model: ImageEditItem) {
        collapsibleLayout.setTitle(model.spannedLabel)
        // An empty result makes the row non-expandable.
        collapsibleLayout.setExpandable(model.result.isNotEmpty())
        textView.text = model.result
    }

    /**
     * Runs after textView is set up, because initializers run in declaration order.
     */
    init {
        val content = MaxHeightNestedScrollView(itemView.context).apply {
            addView(textView)
        }
        collapsibleLayout.setCollapseContentView(content)
        collapsibleLayout.setIconRes(ToolIconHelper.toolNameToDrawable("image_edit"))
    }
}
