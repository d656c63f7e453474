/*
 * Holds the identifiers of one product request, plus a tracking id and supplier set after
 * construction.
 */
package unnamed

import com.galnetra.android.product.detail.model.SupplierInfo

data class FloorContext(
    val requestId: String? = "",
    val productId: String = "",
    val conversationId: String? = "",
    val dataSource: String = "",
) {

    var trackingId: String? = null

    var supplier: SupplierInfo? = null
}
