/*
 * Builds the view holder for a product preview item. It creates a new multi-channel preview view
 * for each call, copies the three optional callbacks from the constructor onto it, applies the
 * shared chat item layout params and wraps it in a ProductPreviewHolder with the page tracking
 * info. Every view made by one creator shares the same callbacks.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.ViewGroup
import com.galnetra.android.recyclerview.base.ViewHolderCreator
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product.MultiChannelProductPreviewView

class ProductPreviewHolderCreator(
    private val onProductInquiryClick: ((ProductCardData) -> Unit)? = null,
    private val selectedChannelProvider: ((SourcingSelectionKey) -> String?)? = null,
    private val onChannelSelectionChanged: ((SourcingSelectionKey, String) -> Unit)? = null,
) : ViewHolderCreator {
    override fun createViewHolder(context: Context, parent: ViewGroup, pageInfo: PageTrackInfo): BindableViewHolder<*> {
        // A callback passed as null is set as null on the view.
        val view = MultiChannelProductPreviewView(context).apply {
            this.selectedChannelProvider = this@ProductPreviewHolderCreator.selectedChannelProvider
            this.onChannelSelectionChanged = this@ProductPreviewHolderCreator.onChannelSelectionChanged
            this.onProductInquiryClick = this@ProductPreviewHolderCreator.onProductInquiryClick
        }
        ChatItemLayoutHelper.applyItemLayoutParams(view, context)
        return ProductPreviewHolder(pageInfo, view)
    }
}
