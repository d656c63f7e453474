/*
 * Adapts a MultiChannelSupplierPreviewView into a bindable holder for MultiChannelSupplierCard
 * models.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.supplier.MultiChannelSupplierPreviewView

class SupplierPreviewViewHolder(
    private val holderPageTrackInfo: PageTrackInfo,
    private val previewView: MultiChannelSupplierPreviewView
) : BindableViewHolder<MultiChannelSupplierCard>(previewView, holderPageTrackInfo) {

    /**
     * Binding is handed wholly to the view, along with the same page track info the holder was
     * constructed with.
     */
    override fun onBind(model: MultiChannelSupplierCard) {
        previewView.bind(model, holderPageTrackInfo)
    }
}
