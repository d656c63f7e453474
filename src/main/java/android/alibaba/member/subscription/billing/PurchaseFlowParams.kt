package android.alibaba.member.subscription.billing

import android.app.Activity
import com.android.billingclient.api.ProductDetails

/**
 * Parameters for launching a purchase flow.
 */
data class PurchaseFlowParams(
    val activity: Activity,
    val productDetails: ProductDetails,
    val originalProductId: String,
    val oldPurchaseToken: String?,
    val isUpgrade: Boolean,
    val listener: SubscriptionBillingClient.PurchaseListener
)
