/*
 * Supplies picture view holders. Each call inflates item_picture without attaching it to the
 * parent, then wraps it in a PictureCardViewHolder with the factory's floorContext and page
 * tracking info.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import com.galnetra.android.app.R

class PictureAdapter(context: FloorContext) : AbstractHolderFactory(context) {
    override fun createViewHolder(context: Context, parent: ViewGroup, pageInfo: PageTrackInfo): BindableViewHolder<*> {
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_picture, parent, false)
        return PictureCardViewHolder(itemView, floorContext, pageInfo)
    }
}
