package com.galnetra.android.product.detail.chat

/**
 * The "data" of the chat distribute call: the chat token and the supplier account the product's
 * chat is handed to.
 */
class ChatDistributeResponse {
    var chatToken: String? = null
    var supplierAliId: Long? = null
    var accountId: String? = null
    var supplierName: String? = null
}
