package unnamed

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails

/**
 * The outcome of a store product query: whether it succeeded, the products found, and on failure the
 * store's raw result (code and message), when there was one.
 */
data class ProductQueryResult(
    val success: Boolean,
    val products: List<ProductDetails>,
    val billingResult: BillingResult? = null
) {
    /** A failure's code and message, taken from the store's result. */
    data class Error(val code: Int, val message: String)

    val isSuccess: Boolean get() = success

    val productDetailsList: List<ProductDetails> get() = products

    val productDetails: List<ProductDetails> get() = products

    val error: Error? get() = billingResult?.let { Error(it.c(), it.debugMessage) }
}
