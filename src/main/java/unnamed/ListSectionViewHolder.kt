/*
 * Binds a FileListItem into a CollapsibleLayout. The item's spanned text becomes the title, and
 * its content fills a 12sp text view inside a height-limited scroll view that the layout shows
 * when expanded.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.aichat.view.MaxHeightNestedScrollView

class ListSectionViewHolder(
	pageTrackInfo: PageTrackInfo,
	private val collapsibleLayout: CollapsibleLayout
) : BindableViewHolder<FileListItem>(collapsibleLayout, pageTrackInfo) {

	private val contentText: AppCompatTextView = AppCompatTextView(itemView.context).apply {
		setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
	}

	/**
	 * The views are built once per holder, so each bind only swaps the text and does not rebuild
	 * views.
	 */
	init {
		val scrollView = MaxHeightNestedScrollView(itemView.context).apply {
			addView(contentText)
		}
		collapsibleLayout.setCollapseContentView(scrollView)
		collapsibleLayout.setIconRes(ToolIconHelper.toolNameToDrawable("list"))
	}

	override fun onBind(model: FileListItem) {
		collapsibleLayout.setTitle(model.spannedText)
		// Empty content turns expansion off for this item.
		collapsibleLayout.setExpandable(model.content.isNotEmpty())
		contentText.text = model.content
	}
}
