/*
 * Shows one glob result as a collapsible row: the label is the title and the content is the
 * expandable text inside a height-limited scroll container. The container and the glob tool icon
 * are set once in init; each onBind only updates the title, the text and whether the row can
 * expand.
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
 * Glob 结果的 Collapsible ViewHolder：标题取自 label，可展开内容为 bodyText。
 */
class FileGlobViewHolder(
    pageTrackInfo: PageTrackInfo,
    private val collapsibleLayout: CollapsibleLayout,
) : BindableViewHolder<FileGlobItem>(collapsibleLayout, pageTrackInfo) {

    /**
     * Private, unlike the text view of the shared base class; it uses 12sp text in the on-primary
     * color.
     */
    private val contentView = AppCompatTextView(itemView.context).apply {
        setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    }

    init {
        val scrollView = MaxHeightNestedScrollView(itemView.context).apply {
            addView(contentView)
        }
        collapsibleLayout.setCollapseContentView(scrollView)
        // The icon is fixed for every row of this type, so onBind never changes it.
        collapsibleLayout.setIconRes(ToolIconHelper.toolNameToDrawable("glob"))
    }

    override fun onBind(model: FileGlobItem) {
        collapsibleLayout.setTitle(model.label)
        // Empty content makes the row title-only; the text is still assigned, so a recycled holder
        // keeps no old text.
        val hasContent = model.content.isNotEmpty()
        collapsibleLayout.setExpandable(hasContent)
        contentView.text = model.content
    }
}
