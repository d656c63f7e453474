/*
 * Builds the video row in code, with no XML layout. A frame sized to 16:9 holds a full-bleed
 * cover, with a save button and a spinner stacked in its bottom-end corner. The finished views go
 * to MarkdownVideoViewHolder, which handles binding and taps.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.image.RoundImageView
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.components.markdown.items.video.MarkdownVideoViewHolder

/** The video row of an answer: a 16:9 cover that opens the full-screen player, with a save button in its corner. */
class MarkdownVideoViewHolderCreator : ViewHolderCreator {
    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo
    ): BindableViewHolder<*> {
        val resources = context.resources
        // Before the list is laid out the parent width is still 0, so the screen width stands in.
        val width = parent.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        val margin = resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
        val rootView = FrameLayout(context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (width - 2 * margin).coerceAtLeast(1) * 9 / 16
            ).apply {
                marginStart = margin
                marginEnd = margin
                topMargin = resources.getDimensionPixelOffset(R.dimen.work_aichat_item_spacing_top)
                bottomMargin = resources.getDimensionPixelOffset(R.dimen.work_aichat_item_spacing_bottom)
            }
        }
        val coverView = RoundImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        rootView.addView(coverView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // A 32dp square pinned to the bottom-end corner, inset 8dp from both edges.
        val corner = FrameLayout.LayoutParams(32.dpToPx.toInt(), 32.dpToPx.toInt(), Gravity.END or Gravity.BOTTOM).apply {
            setMargins(0, 0, 8.dpToPx.toInt(), 8.dpToPx.toInt())
        }
        val saveButton = ImageView(context).apply {
            setImageResource(R.drawable.ic_content_save)
        }
        // Children added later draw on top, so the button sits above the cover and the spinner
        // above both.
        rootView.addView(saveButton, corner)
        val saveSpinner = ProgressBar(context)
        // The spinner gets its own copy of the corner params, with the same size, gravity and
        // margins. It overlaps the button exactly without sharing one params object between two
        // views.
        rootView.addView(saveSpinner, FrameLayout.LayoutParams(corner))
        return MarkdownVideoViewHolder(pageInfo, rootView, coverView, saveButton, saveSpinner)
    }
}
