/*
 * Gives chat view holders a shared collapsible layout: a small text view sits inside a
 * height-limited scroll container that serves as the layout's collapsible content. Subclasses call
 * bindContent with a title and result text, and the layout can expand only when that text is
 * non-empty.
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
 * 通用的 Collapsible ViewHolder 基类
 */
abstract class BaseCollapsibleViewHolder<T : ChatItem2>(
    pageTrackInfo: PageTrackInfo,
    private val collapsibleLayout: CollapsibleLayout,
) : BindableViewHolder<T>(collapsibleLayout, pageTrackInfo) {

    /**
     * Public so that subclasses can style or read the text directly; it uses 12sp text in the
     * on-primary color.
     */
    val contentView = AppCompatTextView(itemView.context).apply {
        setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    }

    /**
     * Runs once per holder, so every later bind only swaps the text and never rebuilds the scroll
     * container.
     */
    init {
        val scrollView = MaxHeightNestedScrollView(itemView.context).apply {
            addView(contentView)
        }
        collapsibleLayout.setCollapseContentView(scrollView)
    }

    fun bindContent(title: CharSequence, result: String) {
        collapsibleLayout.setTitle(title)
        // An empty result turns expansion off, so a row with no output shows only its title; the
        // text is still set, which clears any text left from an earlier bind.
        collapsibleLayout.setExpandable(result.isNotEmpty())
        contentView.text = result
    }
}
