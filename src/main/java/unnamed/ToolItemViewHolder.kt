/*
 * Shows a grep result as a collapsible row: the grep tool icon, the item's title and a 12sp text
 * body inside a MaxHeightNestedScrollView. The views are built and attached once, when the holder
 * is constructed. onBind only updates the title, the text and whether the row can expand, so a
 * recycled holder reuses the same views.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.util.TypedValue

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.galnetra.android.app.R
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.aichat.view.MaxHeightNestedScrollView

class ToolItemViewHolder(pageTrackInfo: PageTrackInfo, private val collapsibleLayout: CollapsibleLayout) : BindableViewHolder<FileGrepItem>(collapsibleLayout, pageTrackInfo) {
    /**
     * This property is declared before init, because property initializers and init blocks run in
     * declaration order and init adds this view to the scroll view.
     */
    private val contentText = AppCompatTextView(itemView.context).apply {
        setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    }

    init {
        collapsibleLayout.setCollapseContentView(MaxHeightNestedScrollView(itemView.context).apply {
            addView(contentText)
        })
        collapsibleLayout.setIconRes(ToolIconHelper.toolNameToDrawable("grep"))
    }

    override fun onBind(model: FileGrepItem) {
        collapsibleLayout.setTitle(model.titleSpanned)
        // Empty content makes the row non-expandable.
        collapsibleLayout.setExpandable(model.content.isNotEmpty())
        contentText.text = model.content
    }
}
