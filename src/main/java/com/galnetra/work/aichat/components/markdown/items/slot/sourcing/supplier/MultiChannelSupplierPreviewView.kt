/*
 * Previews supplier results for the selected channel of a multi-channel sourcing item. Four
 * SupplierCardView slots are created once in the shared card container and reused. Each bind fills
 * them from the channel's suppliers content, hides any slot without a supplier and updates the
 * footer. Inquiry clicks find their supplier by slot index at click time, so the listeners set
 * once keep working after rebinds.
 */
package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.supplier

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.view.isVisible

import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.BaseMultiChannelSourcingPreviewView
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingChannelContent

import unnamed.SupplierCard
import unnamed.dpToPx

class MultiChannelSupplierPreviewView(
    context: Context
) : BaseMultiChannelSourcingPreviewView(context) {

    companion object {
        /**
         * Computed on first use and shared by every instance of this view.
         */
        private val cardBottomMargin by lazy { 8.dpToPx.toInt() }
    }

    private val supplierCards = ArrayList<SupplierCardView>()
    private var slotsBuilt = false
    private var currentSuppliers: List<SupplierCard> = emptyList()
    var onSupplierInquiryClick: ((SupplierCard) -> Unit)? = null

    override fun previewLimit(): Int {
        return 4
    }

    override fun viewMoreTextRes(): Int {
        return R.string.work_view_more_suppliers
    }

    /**
     * Runs its body once per instance, and later calls return at once. Until it runs,
     * supplierCards is empty and a bind shows no cards.
     */
    override fun buildCardSlotsOnce() {
        if (slotsBuilt) {
            return
        }
        slotsBuilt = true
        cardContainer.removeAllViews()
        supplierCards.clear()
        // The slot count, previewLimit() and take(4) below all use 4 and must stay equal.
        for (index in 0 until 4) {
            val card = SupplierCardView(context).apply {
                // Reads currentSuppliers when clicked, not when built. A slot whose index is past
                // the current list does nothing.
                onSendInquiryClick = {
                    currentSuppliers.getOrNull(index)?.let { onSupplierInquiryClick?.invoke(it) }
                }
            }
            supplierCards.add(card)
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = cardBottomMargin
            }
            cardContainer.addView(card, layoutParams)
        }
    }

    override fun bindSelectedChannel() {
        currentItem?.selectedChannel?.let { channelResult ->
            val suppliersContent = channelResult.content as? SourcingChannelContent.SuppliersContent
            if (suppliersContent != null) {
                currentSuppliers = suppliersContent.cardItems.take(4)
                supplierCards.forEachIndexed { index, card ->
                    val inquirySupplier = currentSuppliers.getOrNull(index)
                    card.isVisible = inquirySupplier != null
                    inquirySupplier?.let { card.bind(it, fromPage(), requestId(), conversationId()) }
                }
                // Passes the larger of the shown items and the candidate pool. For example, 3 card
                // items with a pool of 12 gives the footer 12.
                updateFooter(channelResult, maxOf(suppliersContent.cardItems.size, suppliersContent.candidatePool.size))
            }
        }
    }

    override val isProduct: Boolean = false
}
