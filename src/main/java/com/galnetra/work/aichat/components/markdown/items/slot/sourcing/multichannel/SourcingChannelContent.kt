/*
 * Holds what one channel renders, either product cards or supplier cards, and each variant carries
 * that channel's candidate pool as untyped key-value maps next to its cards.
 */
package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel

import unnamed.ProductCardData
import unnamed.SupplierCard

/** 一個 Sourcing channel 的可渲染結果。 */
sealed interface SourcingChannelContent {
    /** 該 channel 的 candidate pool。 */
    val candidatePool: List<Map<String, Any>>
    data class ProductsContent(
        val cardItems: List<ProductCardData>,
        override val candidatePool: List<Map<String, Any>>,
    ) : SourcingChannelContent

    data class SuppliersContent(
        val cardItems: List<SupplierCard>,
        override val candidatePool: List<Map<String, Any>>,
    ) : SourcingChannelContent
}
