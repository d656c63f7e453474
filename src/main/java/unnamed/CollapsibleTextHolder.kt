/*
 * Binds a SeeImageItem into a CollapsibleLayout. The layout's title is the item's label. Its
 * collapsible content is a height-capped scroll view holding a small text view with the result.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.util.TypedValue

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.galnetra.android.app.R
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.aichat.view.MaxHeightNestedScrollView

/**
 * ViewHolder for [SeeImageItem] - shows the result text in a [CollapsibleLayout]
 */
internal class CollapsibleTextHolder(
    pageTrackInfo: PageTrackInfo,
    private val collapsible: CollapsibleLayout
) : BindableViewHolder<SeeImageItem>(collapsible, pageTrackInfo) {
    /**
     * Built once per holder and reused across binds; only its text changes in onBind.
     */
    private val textView = AppCompatTextView(itemView.context).apply {
        setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    }

    init {
        val container = MaxHeightNestedScrollView(itemView.context)
        container.addView(textView)
        collapsible.setCollapseContentView(container)
        collapsible.setIconRes(ToolIconHelper.toolNameToDrawable("see_image"))
    }

    override fun onBind(model: SeeImageItem) {
        collapsible.setTitle(model.spannedLabel)
        // An empty result turns off expanding, so only the header shows, with no empty body.
        collapsible.expandable = model.result.isNotEmpty()
        textView.text = model.result
    }
}
