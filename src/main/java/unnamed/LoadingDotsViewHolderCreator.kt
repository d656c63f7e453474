/*
 * Builds a list item that shows a LoadingDotsView inside a LinearLayout container with margins and
 * padding, and hands both views to LoadingDotsViewHolder. The container gets RecyclerView layout
 * params because it becomes the item view itself. The dots view gets LinearLayout params because
 * it is the container's child.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.components.bouncingdots.LoadingDotsView

class LoadingDotsViewHolderCreator : ViewHolderCreator {
    override fun createViewHolder(context: Context, parent: ViewGroup, pageInfo: PageTrackInfo): BindableViewHolder<*> {
        val dotsView = LoadingDotsView(context)
        
        // Wrap the dots view in a LinearLayout container
        val containerLayout = LinearLayout(context)
        
        // One horizontal margin is read here and applied to both the start and end sides.
        val kHomeMargin = containerLayout.resources.getDimensionPixelOffset(R.dimen.work_aichat_content_horizontal_margin)
        
        // Layout parameters with margins
        val typeLP = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )
        // marginStart and marginEnd follow the layout direction, so the inset also mirrors in
        // right-to-left layouts.
        typeLP.marginStart = kHomeMargin
        typeLP.marginEnd = kHomeMargin
        typeLP.topMargin = containerLayout.resources.getDimensionPixelOffset(R.dimen.work_aichat_item_spacing_top)
        typeLP.bottomMargin = containerLayout.resources.getDimensionPixelOffset(R.dimen.work_aichat_item_spacing_bottom)
        // These params must be RecyclerView.LayoutParams because the container is the view the
        // RecyclerView places as the item.
        containerLayout.layoutParams = typeLP
        
        // Vertical padding around the dots
        containerLayout.setPadding(0, AppUtils.dpToPx(8).toInt(), 0, AppUtils.dpToPx(8).toInt())
        
        // Add the dots view to the container
        val dotsLP = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // WRAP_CONTENT on both axes keeps the dots at their own size instead of stretching them
        // across the full-width container.
        containerLayout.addView(dotsView, dotsLP)
        
        // The dots view is passed separately, so the holder can use it without searching the
        // container.
        return LoadingDotsViewHolder(containerLayout, pageInfo, dotsView)
    }
}
