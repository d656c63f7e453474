/*
 * Shows up to six product cards for the selected sourcing channel inside the multi-channel
 * preview. buildCardSlotsOnce creates the six card views once in a two-column grid.
 * bindSelectedChannel then fills them from the channel's product content, hides empty slots and
 * updates the footer. Each card's click handlers keep only their slot index and read
 * currentProducts at click time, so they act on the channel bound last.
 */
package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.product

import android.content.Context
import android.widget.LinearLayout
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.list.SourcingListActivity
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.BaseMultiChannelSourcingPreviewView
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingChannelContent
import unnamed.ProductCardData
import unnamed.SourcingPreferencesModel
import kotlin.math.max

class MultiChannelProductPreviewView @JvmOverloads constructor(
    context: Context,
) : BaseMultiChannelSourcingPreviewView(context) {
    /**
     * Receives the product at the clicked slot. It is not called when that slot holds no product.
     */
    var onProductInquiryClick: ((ProductCardData) -> Unit)? = null

    private var slotsBuilt = false //卡片已构
    private val productCards = mutableListOf<ProductCardView>()
    private var currentProducts: List<ProductCardData> = emptyList()

    private fun createProductCard(index: Int): ProductCardView {
        return ProductCardView(context).apply {
            //找相似按钮
            onFindSimilarClick = {
                val item = currentItem
                val product = currentProducts.getOrNull(index)
                if (item != null && product != null) {
                    val launcher = SourcingListActivity
                    // Passes the item's request and conversation ids, plus preferences built from
                    // the selected channel's pagedSearch map.
                    launcher.startFindSimilar(
                        context = context,
                        product = product,
                        requestId = item.itemContext.requestId,
                        conversationId = item.itemContext.conversationId,
                        linkType = launcher.linkTypeForConversation(item.itemContext.conversationId),
                        preferences = SourcingPreferencesModel.fromMap(item.selectedChannel?.pagedSearch),
                    )
                }
            }
            //发送询盘
            onSendInquiryClick = {
                currentProducts.getOrNull(index)?.let { product ->
                    onProductInquiryClick?.invoke(product)
                }
            }
        }
    }
    //绑定选中渠道
    override fun bindSelectedChannel() {
        // Returns without touching the cards when there is no item, no selected channel, or
        // supplier content.
        val item = currentItem ?: return
        val channel = item.selectedChannel ?: return
        val content = channel.content as? SourcingChannelContent.ProductsContent ?: return
        // Six matches the slot count built in buildCardSlotsOnce and previewLimit.
        currentProducts = content.cardItems.take(6)
        //卡片和数据绑定
        productCards.forEachIndexed { index, cardView ->
            val product = currentProducts.getOrNull(index)
            // With four products, slots 4 and 5 become GONE, and the grid skips them.
            cardView.isVisible = product != null
            product?.let { cardView.bind(product, fromPage(), requestId(), conversationId()) }
        }
        // The footer count is the larger of the card list and candidate pool sizes: 6 cards and a
        // pool of 20 give 20.
        updateFooter(channel, max(content.cardItems.size, content.candidatePool.size))
    }

    override val isProduct: Boolean = true

    override fun previewLimit(): Int = 6

    @StringRes
    override fun viewMoreTextRes(): Int = R.string.work_view_more_products
    //构建卡片
    override fun buildCardSlotsOnce() {
        // Later calls return at once, so cards and their listeners are created only once per view.
        if (slotsBuilt) return
        slotsBuilt = true
        cardContainer.removeAllViews()
        productCards.clear()
        //创建卡片
        //卡片容器
        val rows = ProductTwoColumnLayout(context).apply {
            repeat(6) { index ->
                val cardView = createProductCard(index)
                productCards += cardView
                addView(cardView)
            }
        }
        cardContainer.addView(
            rows,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                bottomMargin = context.resources.getDimensionPixelOffset(R.dimen.dimen_standard_s2)
            }
        )
    }
}
