package unnamed

import com.galnetra.android.product.detail.chat.ChatDistributeResponse

/**
 * What the chat page is opened with from a product: the chat token, the product, the supplier
 * account to talk to and the shop account on a distributed chat (null otherwise), plus the fixed
 * business, card, scene and source-page names of a product-detail chat.
 */
data class ChatParams(
    val chatToken: String,
    val productId: String,
    val targetAliId: Long,
    val tmPaasShopAliId: Long? = null,
    val bizType: String = "product",
    val cardType: String = "product",
    val scene: String = "chat_now",
    val fromPage: String = AccioChatTracker.productDetailPage,
)

object ChatParamsFactory {
    fun create(chatToken: String, productId: String, targetAliId: Long, tmPaasShopAliId: Long?): ChatParams =
        ChatParams(chatToken, productId, targetAliId, tmPaasShopAliId)
}

/**
 * A product's chat as the distribute call handed it out: the chat token, the customer-service
 * account (supplierAliId, 0 when none was given) and its name.
 */
data class DistributeData(
    val chatToken: String?,
    val supplierAliId: Long,
    val customerServiceName: String?,
) {
    /** Usable for opening a chat: a token and a positive account id. */
    fun hasValidData(): Boolean = !chatToken.isNullOrEmpty() && supplierAliId > 0

    companion object {
        fun fromResponse(response: ChatDistributeResponse): DistributeData =
            DistributeData(response.chatToken, response.supplierAliId ?: 0L, response.supplierName)
    }
}
