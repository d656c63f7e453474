package unnamed

import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingChannelResult

/**
 * UI 状态模型
 */
data class SourcingListUiModel(
    val channels: List<SourcingChannelResult> = emptyList(),
    val selectedChannelKey: String? = null,
    val products: List<ProductCardData> = emptyList(),
    val suppliers: List<SupplierCard> = emptyList(),
    val loading: Boolean = false,
    val hasMore: Boolean = false,
    val error: String? = null
)
