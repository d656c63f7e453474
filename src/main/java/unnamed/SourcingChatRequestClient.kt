package unnamed

/**
 * Looks up whom to chat with about a sourcing result: the chat distribution service hands out the
 * chat token (and possibly another supplier account) for a product of a supplier. Runs the
 * request on the caller's thread; a failed call throws, an answer without a token gives null.
 */
class SourcingChatRequestClient(
    private val service: ProductDetailGateway = ProductDetailGateway.getInstance(),
) {
    @Throws(Exception::class)
    fun fetchTarget(supplierAliId: String, productId: String, companyId: String): SourcingChatTarget? {
        val supplierId = supplierAliId.toLongOrNull() ?: return null
        val response = service.distributeChat("", "", service.country, productId, supplierId)
        val token = response.chatToken?.takeIf { it.isNotBlank() } ?: return null
        val targetAliId = response.supplierAliId?.takeIf { it > 0L }?.toString() ?: supplierAliId
        return SourcingChatTarget(targetAliId, token)
    }
}
