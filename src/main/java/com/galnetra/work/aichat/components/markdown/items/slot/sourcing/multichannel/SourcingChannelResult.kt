package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel

/**
 * One sourcing channel as displayed by the multi-channel sourcing card.
 */
//数据源渠道结果模型
data class SourcingChannelResult(
    val channelKeyAlias: String,
    val channelIdAlias: String?,
    val displayNameAlias: String,
    val totalCount: Int,
    val pageSize: Int,
    val pagedSearch: Map<String, Any?>?,
    val tppTrace: String?,
    val content: SourcingChannelContent,
) {
    //判断列表有没有元素
    val hasItems: Boolean
        get() = when (content) {
            is SourcingChannelContent.ProductsContent -> content.cardItems.isNotEmpty()
            is SourcingChannelContent.SuppliersContent -> content.cardItems.isNotEmpty()
        }
}
