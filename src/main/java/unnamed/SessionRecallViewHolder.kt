/*
 * Binds a SessionRecallItem into a CollapsibleLayout whose content is a vertical LinearLayout
 * inside a MaxHeightNestedScrollView, built once in init. Each onBind sets the title, clears the
 * container and refills it. With no recall entries it shows the item's result as plain text;
 * otherwise it adds one bordered card per entry, spaced 8dp apart.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.galnetra.android.app.R
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.aichat.view.MaxHeightNestedScrollView

class SessionRecallViewHolder(
    pageTrackInfo: PageTrackInfo,
    itemView: CollapsibleLayout
) : BindableViewHolder<SessionRecallItem>(itemView, pageTrackInfo) {

    private val collapsibleLayout = itemView
    private val entriesContainer: LinearLayout

    init {
        val ctx = collapsibleLayout.context
        entriesContainer = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
        }
        val scrollView = MaxHeightNestedScrollView(ctx).apply {
            addView(entriesContainer)
        }
        collapsibleLayout.setCollapseContentView(scrollView)
        collapsibleLayout.setIconRes(
            ToolIconHelper.toolNameToDrawable("session_recall")
        )
    }

    override fun onBind(item: SessionRecallItem) {
        val ctx = collapsibleLayout.context
        collapsibleLayout.setTitle(item.buildTitle(ctx))
        // Clearing first matters because the holder is reused for other items; without it the
        // previous item's views would remain below the new ones.
        entriesContainer.removeAllViews()

        // Falls back to the raw result text when there are no structured entries, returning before
        // any card is built.
        if (item.recallEntries.isEmpty()) {
            // Fallback to text display
            val textView = AppCompatTextView(collapsibleLayout.context).apply {
                setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
                textSize = 12f
                text = item.result
            }
            entriesContainer.addView(textView)
            return
        }

        item.recallEntries.forEachIndexed { index, entry ->
            val card = createEntryView(ctx, entry)
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // Only cards after the first get an 8dp top margin, so three entries produce two
                // gaps and no space above the first.
                if (index > 0) topMargin = ColorResolver.dpToPx(8).toInt()
            }
            entriesContainer.addView(card, lp)
        }
    }

    /**
     * Creates one card: a vertical layout with 10dp horizontal and 8dp vertical padding, a 6dp
     * rounded background and a 0.5dp outline. It holds an optional header line and an optional
     * preview line.
     */
    private fun createEntryView(context: Context, entry: RecallEntry): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val pad = ColorResolver.dpToPx(10).toInt()
            val padV = ColorResolver.dpToPx(8).toInt()
            setPadding(pad, padV, pad, padV)
            background = GradientDrawable().apply {
                cornerRadius = ColorResolver.dpToPx(6)
                setStroke(
                    ColorResolver.dpToPx(0.5).toInt(),
                    ContextCompat.getColor(context, R.color.accio_outline_light_grey)
                )
            }

            // Header: title + source
            val headerText = buildString {
                append(entry.role)
                // The date and its middle-dot separator are appended only when a date exists, so
                // role "user" with an empty date gives just "user".
                if (entry.date.isNotEmpty()) {
                    append(" \u00b7 ")
                    append(entry.date)
                }
            }
            if (headerText.isNotEmpty()) {
                addView(TextView(context).apply {
                    text = headerText
                    textSize = 10f
                    setTextColor(ContextCompat.getColor(context, R.color.accio_on_secondary))
                })
            }

            // Detail
            if (entry.preview.isNotEmpty()) {
                addView(TextView(context).apply {
                    text = entry.preview
                    textSize = 11f
                    setTextColor(ContextCompat.getColor(context, R.color.accio_on_primary))
                    // The 4dp gap above the preview is added only when a header sits above it.
                    if (headerText.isNotEmpty()) {
                        setPadding(0, ColorResolver.dpToPx(4).toInt(), 0, 0)
                    }
                })
            }
        }
    }
}
