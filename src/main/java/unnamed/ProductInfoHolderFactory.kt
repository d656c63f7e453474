/*
 * Builds view holders for AbstractHolderFactory callers: it inflates item_product_info against the
 * parent without attaching it, then wraps the view, floorContext and page info in a
 * ProductGalleryViewHolder.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import com.galnetra.android.app.R

class ProductInfoHolderFactory(context: FloorContext) : AbstractHolderFactory(context) {
    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo
    ): BindableViewHolder<*> {
        val view = LayoutInflater.from(context).inflate(R.layout.item_product_info, parent, false)
        return ProductGalleryViewHolder(view, floorContext, pageInfo)
    }

}
