/*
 * Factory for review floor holders. Each call inflates item_review_floor and wraps the view in a
 * ReviewFloorViewHolder that gets the factory's floor context and tracking info.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import com.galnetra.android.app.R

class ReviewFloorAdapter(context: FloorContext) : AbstractHolderFactory(context){
    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo,
    ): BindableViewHolder<*> {
        // Passing false leaves attaching to the caller; the parent only supplies layout params.
        val view = LayoutInflater.from(context).inflate(R.layout.item_review_floor, parent, false)
        return ReviewFloorViewHolder(view, floorContext, pageInfo)
    }
}
