/*
 * Binds a FileWriteItem into a CollapsibleLayout with the write tool icon. The summary becomes the
 * title, and the content fills a 12sp text view wrapped in a height-limited scroll view shown on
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

class WriteSectionViewHolder(
	pageTrackInfo: PageTrackInfo,
	private val collapsibleLayout: CollapsibleLayout
) : BindableViewHolder<FileWriteItem>(collapsibleLayout, pageTrackInfo) {

	private val contentText: AppCompatTextView = AppCompatTextView(itemView.context).apply {
		setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
	}

	/**
	 * The views are assembled once here; onBind only updates the title, expandability and text, so
	 * recycled holders reuse them.
	 */
	init {
		val scrollView = MaxHeightNestedScrollView(itemView.context).apply {
			addView(contentText)
		}
		collapsibleLayout.setCollapseContentView(scrollView)
		collapsibleLayout.setIconRes(ToolIconHelper.toolNameToDrawable("write"))
	}

	override fun onBind(model: FileWriteItem) {
		collapsibleLayout.setTitle(model.summary)
		// Without content, the section cannot expand.
		collapsibleLayout.setExpandable(model.content.isNotEmpty())
		contentText.text = model.content
	}
}
