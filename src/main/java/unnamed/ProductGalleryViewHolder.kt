/*
 * Binds a product detail model to the gallery view and the info view found in the item layout.
 * After both refresh, it reports that loading finished for the activity's root view.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.app.Activity
import android.view.View
import com.galnetra.android.app.R
import com.galnetra.android.product.detail.floor.product.gallery.ProductGalleryView
import com.galnetra.android.product.detail.floor.product.info.ProductInfoView

class ProductGalleryViewHolder(
    itemView: View, context: FloorContext, pageTrackInfo: PageTrackInfo
) : AbstractFloorViewHolder<ProductDetailModel>(itemView, context, pageTrackInfo) {

    /**
     * The floor context is given to the gallery once here, before any bind happens.
     */
    val galleryView: ProductGalleryView =
        itemView.findViewById<ProductGalleryView>(R.id.product_gallery_view).apply { floorContext = context }
    private val infoView: ProductInfoView = itemView.findViewById(R.id.product_info_view)

    override fun bind(model: ProductDetailModel) {
        galleryView.refresh(model)
        infoView.refresh(model)
        // This cast needs the item view's context to be an Activity. The root view is looked up
        // again on every bind.
        ViewLoadStateHelper.notifyLoadFinished((itemView.context as Activity).findViewById(R.id.root_view))
    }
}
