/*
 * Base for product-detail floor holders: bind runs the parent binding, then reports a floor
 * exposure once per holder instance, using the shared FloorContext identifiers and the model's
 * floorKey.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.view.View

abstract class AbstractFloorViewHolder<T: FloorKeyItem>(itemView: View, val floorContext: FloorContext, pageInfo: PageTrackInfo): BindableViewHolder<T>(itemView, pageInfo) {

    /**
     * Never reset, so a recycled holder that is rebound to another floor reports no further
     * exposure.
     */
    private var tracked = false

    /** Floor holders bind in bind(); nothing more to do on the base step. */
    override fun onBind(model: T) {
    }

    override fun bind(model: T) {
        super.bind(model)
        trackFloorExposure(model.floorKey)
    }

    /**
     * 曝光埋点 确保在一个页面单一ViewHolder实例对象中保证上报一次
     */
    private fun trackFloorExposure(floorKey: String) {
        if (tracked) return
        tracked = true

        ProductDetailTracker.trackFloorExposure(
            requestId = floorContext.requestId,
            conversationId = floorContext.conversationId,
            productId = floorContext.productId,
            dataSource = floorContext.dataSource,
            floorKey = floorKey
        )
    }
}
