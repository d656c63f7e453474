/*
 * Builds the thinking indicator row for the chat list in code. The row is a horizontal
 * LinearLayout with a LoadingDotsView followed by a one-line ShimmerTextView that fills the rest
 * of the width. Both views go to the returned LoadingTextPresenter, which drives them after
 * creation.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.components.bouncingdots.LoadingDotsView
import com.galnetra.work.aichat.view.ShimmerTextView

class ThinkingViewHolderCreator : ViewHolderCreator {
    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo
    ): BindableViewHolder<*> {
        // Unlike the tool items, this row has both a top and a bottom spacing dimension, so it
        // keeps its distance from the items on both sides.
        val itemLayout = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            val resources = context.resources
            marginStart = resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
            marginEnd = resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
            topMargin = resources.getDimensionPixelOffset(R.dimen.work_aichat_item_spacing_top)
            bottomMargin = resources.getDimensionPixelOffset(R.dimen.work_aichat_item_spacing_bottom)
        }
        val itemView = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = itemLayout
            // The 8dp vertical padding is inside the row, on top of the item margins.
            setPadding(0, 8.dpToPx.toInt(), 0, 8.dpToPx.toInt())
        }
        val dotsView = LoadingDotsView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // This margin puts an 8dp gap between the dots and the text.
                marginEnd = 8.dpToPx.toInt()
            }
        }
        itemView.addView(dotsView)
        val tvLoading = ShimmerTextView(context).apply {
            // Long status text is cut with an end ellipsis instead of wrapping, so the row keeps
            // one line of height.
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            // Turning off font padding trims the extra space above and below the glyphs, so the
            // text centers better against the dots.
            includeFontPadding = false
            setTextColor(ContextCompat.getColor(context, R.color.accio_on_tertiary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            // Zero width with weight 1 gives the text whatever width the dots leave, which gives
            // the ellipsis a fixed bound.
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f,
            )
        }
        itemView.addView(tvLoading)
        // Unlike the other creators, this one returns a presenter that receives the row plus both
        // child views.
        return LoadingTextPresenter(itemView, pageInfo, tvLoading, dotsView)
    }
}
