/*
 * Binds a multi-channel product card to its preview view, handing the view the same page tracking
 * info the base holder receives.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product.MultiChannelProductPreviewView

class ProductPreviewHolder(
    private val holderPageTrackInfo: PageTrackInfo,
    private val previewView: MultiChannelProductPreviewView,
) : BindableViewHolder<MultiChannelProductCard>(previewView, holderPageTrackInfo) {
    override fun onBind(model: MultiChannelProductCard) {
        previewView.bind(model, holderPageTrackInfo)
    }
}
