/*
 * Builds rows for a supplier preview list. Each call creates a MultiChannelSupplierPreviewView and
 * hands it the three optional callbacks given to the constructor. It then applies the shared chat
 * item layout parameters and wraps the view in a SupplierPreviewViewHolder that carries the page
 * tracking info.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup

import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.supplier.MultiChannelSupplierPreviewView

class MultiChannelSupplierViewHolderCreator(
    private val onSupplierInquiryClick: ((SupplierCard) -> Unit)? = null,
    private val selectedChannelProvider: ((SourcingSelectionKey) -> String?)? = null,
    private val onChannelSelectionChanged: ((SourcingSelectionKey, String) -> Unit)? = null,
) : ViewHolderCreator {
    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo
    ): BindableViewHolder<*> {
        val view = MultiChannelSupplierPreviewView(context).apply {
            // The this@ labels are required because the apply receiver has properties with the
            // same names; without them each line would assign the view's own property to itself.
            this.selectedChannelProvider = this@MultiChannelSupplierViewHolderCreator.selectedChannelProvider
            this.onChannelSelectionChanged = this@MultiChannelSupplierViewHolderCreator.onChannelSelectionChanged
            this.onSupplierInquiryClick = this@MultiChannelSupplierViewHolderCreator.onSupplierInquiryClick
        }
        ChatItemLayoutHelper.applyItemLayoutParams(view, context)
        return SupplierPreviewViewHolder(pageInfo, view)
    }
}
