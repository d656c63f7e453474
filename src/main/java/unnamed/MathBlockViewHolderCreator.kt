/*
 * Builds the view holder for markdown math blocks. It inflates the item layout without attaching
 * it to the parent and gives it full-width, wrap-content RecyclerView layout params. The margins
 * come from dimension resources: the same value on both horizontal sides, plus separate top and
 * bottom spacing. The view is then wrapped in a MathViewHolder with the page tracking info.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator

class MathBlockViewHolderCreator : ViewHolderCreator {
    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo
    ): BindableViewHolder<*> {
        // Passing false leaves adding the view to the RecyclerView itself. The parent only informs
        // inflation.
        val containerView = LayoutInflater.from(context)
            .inflate(R.layout.layout_item_markdown_math_block, parent, false)

        val params = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
        val horizontalMargin =
            context.resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
        params.marginStart = horizontalMargin
        params.marginEnd = horizontalMargin
        params.topMargin =
            context.resources.getDimensionPixelOffset(R.dimen.work_aichat_item_spacing_top)
        params.bottomMargin =
            context.resources.getDimensionPixelOffset(R.dimen.work_aichat_item_spacing_bottom)
        // Replaces the params produced by inflation, so only the size and margins set here apply.
        containerView.layoutParams = params

        return MathViewHolder(containerView, pageInfo)
    }
}
