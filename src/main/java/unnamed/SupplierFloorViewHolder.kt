/*
 * Binds a SupplierFloorModel to a view that switches between a skeleton placeholder and the real
 * supplier floor. While the model is loading, the animated skeleton is shown and the floor is
 * hidden. Otherwise the skeleton animation stops, the skeleton hides, and the floor is shown and
 * bound to the model.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.view.View
import android.view.ViewGroup

import com.galnetra.android.app.R
import com.galnetra.android.product.detail.floor.supplier.SupplierFloorView
import com.galnetra.android.product.detail.floor.supplier.SupplierSkeletonView

class SupplierFloorViewHolder(container: ViewGroup, floorContext: FloorContext, pageTrackInfo: PageTrackInfo) :
    AbstractFloorViewHolder<SupplierFloorModel>(container, floorContext, pageTrackInfo) {

    /**
     * Both views are looked up once at construction, so the container layout must contain both
     * ids.
     */
    val skeletonView: SupplierSkeletonView = container.findViewById(R.id.skeleton_view)
    val floorView: SupplierFloorView = container.findViewById(R.id.supplier_floor_view)

    override fun bind(model: SupplierFloorModel) {
        if (model.isLoading) {
            skeletonView.visibility = View.VISIBLE
            skeletonView.startAnimation()
            floorView.visibility = View.GONE
        } else {
            // The animation is stopped before hiding, not only hidden, once loading ends.
            skeletonView.stopAnimation()
            skeletonView.visibility = View.GONE
            floorView.visibility = View.VISIBLE
            floorView.bind(model)
        }
    }

}
