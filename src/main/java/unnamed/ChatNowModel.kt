/*
 * Value object holding a product id and data source, with an optional conversation id, token and
 * supplier id.
 */
package unnamed

data class ChatNowModel(
    val productId: String,
    val conversationId: String? = null,
    val dataSource: String,
    val chatToken: String? = null,
    val supplierAliId: Long = 0L
)
