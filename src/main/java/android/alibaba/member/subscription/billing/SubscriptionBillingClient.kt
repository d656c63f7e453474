/*
 * Wraps a Play Billing client for subscription products: it queries product details, launches
 * purchase flows with offer and upgrade parameters, and reports results through PurchaseListener
 * callbacks or result lambdas. Queries, acknowledgements, restores and reconnect-for-purchase all
 * wait on ensureConnected. That method either calls back at once when the auto-reconnect switch is
 * on, or checks, polls and retries a connection. A purchase runs launchBillingFlowDirect,
 * startBillingFlow, buildFlowParams and handleFlowResult, and its outcome arrives later in
 * onPurchasesUpdated through the one-shot pendingListener. Flow retries share retryCount and
 * reconnects share reconnectAttempts, both capped by MAX_RETRY_COUNT and delayed on billingScope,
 * which release cancels before resetting that state.
 */
package android.alibaba.member.subscription.billing

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.SystemClock
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.intl.android.orange.OrangePlatform
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.taobao.orange.OrangeConfig
import com.taobao.orange.OrangeConfigListenerV1
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.AcknowledgePurchaseParams
import unnamed.Dispatchers
import unnamed.DplLogger
import unnamed.JobFactory
import unnamed.PreferenceHelper
import unnamed.ProductIdParts
import unnamed.ProductQueryResult
import unnamed.QueryProductDetailsResult
import unnamed.SubscriptionTracker

/**
 * Each instance keeps its own connection, retry and listener state; from and traceId are forwarded
 * unchanged to every SubscriptionTracker call this instance makes.
 */
class SubscriptionBillingClient(
    val from: String = "",
    val traceId: String = ""
) : PurchasesUpdatedListener {

    /**
     * 购买监听接口
     */
    interface PurchaseListener {
        /**
         * Gets the token, the value of purchase.c() as orderId, and the first product id of the
         * first entry that passes the filter in dispatchFirstPurchase.
         */
        fun onSuccess(purchaseToken: String, orderId: String?, productId: String?)
        /**
         * Also called when a successful query or update yields no entry that passes that filter,
         * not only when the user backs out.
         */
        fun onCancel()
        /**
         * Codes come from BillingResponseCode, except -1, which this class uses when no connection
         * could be made.
         */
        fun onError(code: Int, message: String)
    }

    /**
     * Application context from SourcingBase; first read by initAutoReconnect while the object is
     * still being constructed.
     */
    private val context: Context by lazy { getApplication() }

    /**
     * Built on first access, which reads autoReconnectEnabled once; a later Orange update changes
     * what ensureConnected does but not this already-built client. This instance, as the
     * PurchasesUpdatedListener, is handed to the builder.
     */
    private val billingClient: BillingClient by lazy {
        val builder = BillingClient.m(context)
            .g(this)
            .enablePendingPurchases(
                PendingPurchasesParams.c()
                    .b()
                    .c()
                    .build()
            )
        // 仅在开启自动重连时启用
        if (autoReconnectEnabled) {
            builder.c()
        }
        builder.build()
    }

    /**
     * Set by launchBillingFlowDirect and taken by onPurchasesUpdated; retries started from the
     * error paths reuse params.listener and do not set it again.
     */
    private var pendingListener: PurchaseListener? = null
    /**
     * Holds every delayed retry, connection poll and flow launch of this instance; release cancels
     * it.
     */
    private val billingScope: CoroutineScope by lazy { createScope() }

    /**
     * Counts billing-flow retries for both the ITEM_NOT_OWNED path and retryable errors; reset to
     * 0 on an OK launch, on final failure and in resetState.
     */
    private var retryCount = 0

    /**
     * Counts connection retries, shared by setup failures and lost connections, and capped by
     * MAX_RETRY_COUNT like retryCount.
     */
    private var reconnectAttempts = 0  // 重连尝试次数

    /**
     * True from startConnectionUnchecked until the next setup or disconnect callback; while set,
     * ensureConnected polls instead of starting another connection.
     */
    @Volatile
    private var isConnecting = false  // 连接状态标记
    
    /**
     * Holds true until the init block overwrites it from preferences; it is written by the Orange
     * listener and read by ensureConnected, and volatile makes each write visible to other
     * threads.
     */
    @Volatile
    private var autoReconnectEnabled = true

    /**
     * The outcome goes only to the listener stored by the last launchBillingFlowDirect call.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        // Read and cleared before the null check, so each stored listener serves at most one
        // update and a second update is only logged.
        val listener = pendingListener
        pendingListener = null

        if (listener == null) {
            DplLogger.logError(TAG, "No listener for purchase update")
            return
        }

        deliverPurchases(billingResult, purchases, listener)
    }

    /**
     * Accepts ids of the form product#basePlan#offer but queries only the product part; tracking
     * still records the full string and the time until the result.
     */
    fun queryProductDetails(
        productId: String,
        onReady: (ProductQueryResult) -> Unit
    ) {
        val parsedId = parseProductId(productId)
        val startTs = SystemClock.elapsedRealtime()
        ensureConnectedThenQuery(listOf(parsedId.productId)) { productResult ->
            trackProductQuery(productId, productResult, startTs)
            onReady(productResult)
        }
    }

    /**
     * Both ends use elapsedRealtime, so a wall-clock change does not skew the duration; a start of
     * 10000 and a result at 10350 record 350 ms.
     */
    private fun trackProductQuery(productId: String, productResult: ProductQueryResult, startTs: Long) {
        SubscriptionTracker.trackQueryProduct(
            productResult.success,
            productId,
            SubscriptionTracker.buildErrorMessage(
                productResult.billingResult?.c(),
                productResult.billingResult?.debugMessage
            ),
            SystemClock.elapsedRealtime() - startTs,
            from,
            billingClient.j("fff").c(),
            traceId
        )
    }

    /**
     * Used after ITEM_NOT_OWNED: owned subscriptions are looked up and either one is handed to
     * params.listener or the whole billing flow is retried.
     */
    fun queryPurchases(params: PurchaseFlowParams) {
        queryPurchases("subs",
            handleResult = { result, purchases ->
                handlePurchaseQueryResult(result, purchases, params)
            })
    }

    /**
     * Cancelling the scope stops pending retry delays and polls; the literal namespace here must
     * stay equal to AUTO_RECONNECT_SWITCH_KEY, under which configListener was registered.
     */
    fun release() {
        billingScope.cancel()
        OrangePlatform.unregisterListener("billing_auto_reconnect_switch", configListener)
        resetState()
        billingClient.e()
    }

    /**
     * Queries with the given product type; both callers pass subs.
     */
    private fun queryPurchases(
        productType: String,
        handleResult: (BillingResult, List<Purchase>) -> Unit
    ) {
        val params = QueryPurchasesParams.a()
            .b(productType)
            .build()

        billingClient.o(params, handleResult)
    }

    private fun handlePurchaseQueryResult(
        result: BillingResult,
        purchases: List<Purchase>,
        params: PurchaseFlowParams
    ) {
        // A failed query is reported with its code as is, before any retry logic runs.
        if (result.c() != BillingResponseCode.OK) {
            params.listener.onError(result.c(), result.debugMessage)
            return
        }

        val validPurchases = filterPurchased(purchases)
        when {
            validPurchases.isNotEmpty() -> {
                // The unfiltered list is passed on; dispatchFirstPurchase applies the PURCHASED
                // filter again and also skips entries whose n() is true.
                dispatchPurchases(purchases, params.listener)
            }

            else -> {
                retryItemNotOwnedOrFail(params)
            }
        }
    }

    private fun dispatchPurchases(
        purchases: List<Purchase>,
        listener: PurchaseListener
    ) {
        dispatchFirstPurchase(purchases, listener)
    }

    /**
     * With MAX_RETRY_COUNT 3, retries run while retryCount is 0, 1 or 2; on the next visit it is 3
     * and the listener gets ITEM_NOT_OWNED.
     */
    private fun retryItemNotOwnedOrFail(params: PurchaseFlowParams) {
        if (hasRetriesLeft()) {
            retryItemNotOwned(params)
            return
        }

        failItemNotOwned(params.listener)
    }

    private fun hasRetriesLeft(): Boolean =
        retryCount < MAX_RETRY_COUNT

    private fun retryItemNotOwned(params: PurchaseFlowParams) {
        retryCount++

        SubscriptionTracker.trackBillingRetry(
            "item_not_owned",
            retryCount,
            "item_not_owned_error",
            from,
            traceId
        )

        // After RETRY_DELAY_MS the full launch path runs again, including the client check and the
        // offer lookup.
        billingScope.launch {
            delay(RETRY_DELAY_MS)
            startBillingFlow(params)
        }
    }

    /**
     * Resets retryCount before reporting, so a later purchase on this instance starts with a full
     * set of retries.
     */
    private fun failItemNotOwned(listener: PurchaseListener) {
        retryCount = 0
        DplLogger.logDebug(TAG, "ITEM_NOT_OWNED: max retry attempts reached")

        listener.onError(
            BillingResponseCode.ITEM_NOT_OWNED,
            "Item not owned after retries"
        )
    }

    /**
     * Keeps only entries whose h() equals PURCHASED; any other state is dropped.
     */
    private fun filterPurchased(
        purchases: List<Purchase>
    ): List<Purchase> =
        purchases.filter { it.h() == Purchase.PurchaseState.PURCHASED }

    /**
     * Picks the first purchased entry whose n() is false; when there is none, including for an
     * empty list, the listener gets onCancel rather than an error.
     */
    private fun dispatchFirstPurchase(
        purchases: List<Purchase>,
        listener: PurchaseListener
    ) {
        val purchase = filterPurchased(purchases)
            .firstOrNull { !it.n() }

        if (purchase != null) {
            deliverPurchase(purchase, listener)
            return
        }

        listener.onCancel()
    }

    private fun deliverPurchases(
        result: BillingResult,
        purchases: List<Purchase>?,
        listener: PurchaseListener
    ) {
        when (result.c()) {
            BillingResponseCode.OK -> {
                if (!purchases.isNullOrEmpty()) {
                    dispatchFirstPurchase(purchases, listener)
                }
            }

            // Every code other than OK and USER_CANCELED goes to onError with the debug message.
            BillingResponseCode.USER_CANCELED -> {
                listener.onCancel()
            }

            else -> {
                listener.onError(result.c(), result.debugMessage)
            }
        }
    }

    /**
     * Only the first product id of the purchase is passed, or null if it lists none.
     */
    private fun deliverPurchase(
        purchase: Purchase,
        listener: PurchaseListener
    ) {
        listener.onSuccess(
            purchase.purchaseToken,
            purchase.c(),
            purchase.products.firstOrNull()
        )
    }

    fun launchBillingFlowDirect(
        activity: Activity,
        productDetails: ProductDetails,
        originalProductId: String,
        oldPurchaseToken: String? = null,
        isUpgrade: Boolean,
        listener: PurchaseListener
    ) {
        // Stored before the coroutine starts, so it is in place by the time the store calls
        // onPurchasesUpdated.
        pendingListener = listener

        val params = PurchaseFlowParams(
            activity = activity,
            productDetails = productDetails,
            originalProductId = originalProductId,
            oldPurchaseToken = oldPurchaseToken,
            isUpgrade = isUpgrade,
            listener = listener
        )

        billingScope.launch {
            startBillingFlow(params)
        }
    }

    /**
     * Every early return has already taken care of the listener: an unready client hands over to
     * reconnectForPurchase, and an empty offer token is reported inside buildFlowParams.
     */
    private fun startBillingFlow(params: PurchaseFlowParams) {
        if (!ensureClientReady(params)) return

        val flowParams = buildFlowParams(params) ?: return
        val result = billingClient.launchBillingFlow(
            params.activity,
            flowParams
        )

        handleFlowResult(result, params)
    }

    /**
     * When the client check fails, this starts a reconnect that calls startBillingFlow again once
     * connected, and returns false so the current attempt stops.
     */
    private fun ensureClientReady(
        params: PurchaseFlowParams
    ): Boolean {
        if (billingClient.k()) return true

        DplLogger.logError(TAG, "Billing client not ready, reconnecting")
        reconnectForPurchase(params)
        return false
    }

    /**
     * Returns null after reporting DEVELOPER_ERROR when no offer token is found; an id without a
     * base plan part, such as premium, always ends here.
     */
    private fun buildFlowParams(
        params: PurchaseFlowParams
    ): BillingFlowParams? {
        val product = parseProductId(params.originalProductId)
        val offerToken = findOfferToken(params.productDetails, product)

        if (offerToken.isEmpty()) {
            val msg = "offerToken is empty for product: ${params.originalProductId}"

            SubscriptionTracker.trackBillingError(
                "empty_offer_token",
                params.originalProductId,
                msg,
                from,
                traceId
            )

            params.listener.onError(
                BillingResponseCode.DEVELOPER_ERROR,
                msg
            )
            return null
        }

        val productDetailsParams = buildProductDetailsParams(
            params.productDetails,
            offerToken
        )

        val builder = BillingFlowParams.a()
            .e(listOf(productDetailsParams))
            .setIsOfferPersonalized(true)

        // Update parameters are added only when an old purchase token is present.
        applyUpdateParams(builder, params)

        return builder.a()
    }

    private fun applyUpdateParams(
        builder: BillingFlowParams.Builder,
        params: PurchaseFlowParams
    ) {
        // With a null or empty old token, the builder gets no update parameters.
        if (params.oldPurchaseToken.isNullOrEmpty()) return

        val updateParams = buildUpdateParams(params)
        builder.g(updateParams)
    }

    /**
     * Returns an empty string when the details have no offer list, the list is empty, or no offer
     * is selected; buildFlowParams treats empty as failure.
     */
    private fun findOfferToken(
        productDetails: ProductDetails,
        parsedId: ProductIdParts
    ): String {
        val offers = productDetails.g()
            ?: return ""

        if (offers.isNotEmpty()) {
            return selectOffer(offers, parsedId)?.e().orEmpty()
        }

        return ""
    }

    /**
     * Tries an exact match on both a() and c() first, then the last offer whose a() equals
     * basePlanId. Example: offers (monthly, intro) and (monthly, null) with id
     * premium#monthly#promo have no exact match, so (monthly, null) is chosen. With no base plan
     * part the result is null.
     */
    private fun selectOffer(
        offers: List<ProductDetails.SubscriptionOfferDetails>,
        parsedId: ProductIdParts
    ): ProductDetails.SubscriptionOfferDetails? {
        if (parsedId.basePlanId != null && parsedId.offerId != null) {
            offers.find {
                it.a() == parsedId.basePlanId &&
                        it.c() == parsedId.offerId
            }?.let { return it }
        }

        if (parsedId.basePlanId != null) {
            return offers.lastOrNull {
                it.a() == parsedId.basePlanId
            }
        }

        return null
    }

    private fun handleFlowResult(
        result: BillingResult,
        params: PurchaseFlowParams
    ) {
        // Only an OK launch resets retryCount; the purchase outcome itself arrives later through
        // onPurchasesUpdated.
        when (result.c()) {
            BillingResponseCode.OK -> {
                retryCount = 0
            }

            else -> {
                handleBillingError(
                    result.c(),
                    result.debugMessage,
                    params
                )
            }
        }
    }

    private fun handleBillingError(
        errorCode: Int,
        errorMessage: String,
        params: PurchaseFlowParams
    ) {
        when {
            // Checked first, so ITEM_NOT_OWNED goes to the purchase query even when retries are
            // used up; that path checks the limit itself.
            errorCode == BillingResponseCode.ITEM_NOT_OWNED -> {
                queryPurchases(params)
            }

            isRetryableError(errorCode) &&
                    hasRetriesLeft() -> {
                retryPurchaseFlow(params)
            }

            else -> {
                reportError(
                    errorCode,
                    errorMessage,
                    params.listener
                )
            }
        }
    }

    /**
     * Codes outside this set, such as USER_CANCELED or DEVELOPER_ERROR from the launch, are
     * reported at once without a retry.
     */
    private fun isRetryableError(
        responseCode: Int
    ): Boolean =
        responseCode == BillingResponseCode.SERVICE_DISCONNECTED ||
                responseCode == BillingResponseCode.BILLING_UNAVAILABLE ||
                responseCode == BillingResponseCode.ERROR ||
                responseCode == BillingResponseCode.SERVICE_UNAVAILABLE ||
                responseCode == BillingResponseCode.NETWORK_ERROR

    /**
     * Shares retryCount with the ITEM_NOT_OWNED path, so both kinds of retry within one flow count
     * against the same limit of three.
     */
    private fun retryPurchaseFlow(
        params: PurchaseFlowParams
    ) {
        retryCount++

        SubscriptionTracker.trackBillingRetry(
            "purchase_flow",
            retryCount,
            "billing_flow_error",
            from,
            traceId
        )

        billingScope.launch {
            delay(RETRY_DELAY_MS)
            startBillingFlow(params)
        }
    }

    private fun reportError(
        errorCode: Int,
        errorMessage: String,
        listener: PurchaseListener
    ) {
        // Resets retryCount before reporting, as failItemNotOwned does.
        retryCount = 0
        listener.onError(errorCode, errorMessage)
    }


    /**
     * Upgrades use CHARGE_PRORATED_PRICE and take effect right away; all other changes use
     * DEFERRED and take effect at the next renewal. The !! holds because applyUpdateParams returns
     * before calling this when the token is null or empty.
     */
    private fun buildUpdateParams(
        params: PurchaseFlowParams
    ): BillingFlowParams.SubscriptionUpdateParams {
        val replacementMode = if (params.isUpgrade) {
            BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE
        } else {
            BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED
        }

        return BillingFlowParams.SubscriptionUpdateParams.a()
            .b(params.oldPurchaseToken!!)
            .d(replacementMode)
            .build()
    }

    private fun buildProductDetailsParams(
        productDetails: ProductDetails,
        offerToken: String
    ): BillingFlowParams.ProductDetailsParams =
        BillingFlowParams.ProductDetailsParams.a()
            .c(productDetails)
            .b(offerToken)
            .build()

    /**
     * Each queried id is requested as a subs product.
     */
    private fun buildProductParams(
        productId: String
    ): QueryProductDetailsParams.Product =
        QueryProductDetailsParams.Product.a()
            .b(productId)
            .c("subs")
            .build()

    private fun buildQueryParams(
        productIds: List<String>
    ): QueryProductDetailsParams =
        QueryProductDetailsParams.a()
            .b(
                productIds.map { buildProductParams(it) }
            )
            .build()

    fun queryProductList(
        productIds: List<String>,
        callback: (ProductQueryResult) -> Unit
    ) {
        // An empty id list gets a failed result with no billingResult at once, without connecting.
        if (productIds.isEmpty()) {
            callback(
                ProductQueryResult(
                    success = false,
                    products = emptyList()
                )
            )
            return
        }

        ensureConnectedThenQuery(productIds, callback)
    }

    private fun ensureConnectedThenQuery(
        productIds: List<String>,
        onResult: (ProductQueryResult) -> Unit
    ) {
        // The connection is settled first; queryProductsWhenReady turns a failed connection into
        // connectionFailedResult.
        ensureConnected { isReady ->
            queryProductsWhenReady(onResult, productIds, isReady)
        }
    }

    private fun queryProducts(
        productIds: List<String>,
        onResult: (ProductQueryResult) -> Unit
    ) {
        val params = buildQueryParams(productIds)

        billingClient.n(params) { result, list ->
            notifyProductDetails(onResult, result, list)
        }
    }

    private fun notifyProductDetails(
        onResult: (ProductQueryResult) -> Unit,
        result: BillingResult,
        details: QueryProductDetailsResult
    ) {
        onResult(
            toProductDetailsResult(result, details.productDetailsList)
        )
    }

    private fun toProductDetailsResult(
        result: BillingResult,
        products: List<ProductDetails>
    ): ProductQueryResult {
        // On any code other than OK the products are dropped and the BillingResult is kept, so
        // callers such as trackProductQuery can read its code and message.
        return if (result.c() == BillingResponseCode.OK) {
            ProductQueryResult(true, products)
        } else {
            ProductQueryResult(
                success = false,
                products = emptyList(),
                billingResult = result
            )
        }
    }

    /**
     * Checked in order: with autoReconnectEnabled the callback gets true without checking the
     * client; otherwise a passing client check gives true, a connection in progress is polled, and
     * only after that is a new connection started.
     */
    private fun ensureConnected(callback: (Boolean) -> Unit) {
        if (autoReconnectEnabled) {
            callback(true)
            return
        }

        if (billingClient.k()) {
            callback(true)
            return
        }

        if (isConnecting) {
            waitForConnection(callback)
            return
        }

        startConnectionUnchecked(callback)
    }

    /**
     * Checks again every 500 ms until isConnecting clears or the client check passes.
     */
    private fun waitForConnection(callback: (Boolean) -> Unit) {
        billingScope.launch {
            delay(500)
            ensureConnected(callback)
        }
    }

    /**
     * Sets isConnecting before handing a fresh state listener, bound to this callback, to the
     * client, so concurrent ensureConnected calls wait.
     */
    private fun startConnectionUnchecked(callback: (Boolean) -> Unit) {
        isConnecting = true
        billingClient.s(
            createStateListener(callback)
        )
    }

    /**
     * A failed setup retries with the same callback, so the caller hears only the final outcome.
     * If setup fails four times, retries 1 to 3 each wait RETRY_DELAY_MS, and the fourth failure
     * resets the counter and passes false.
     */
    private fun handleConnectionResult(
        billingResult: BillingResult,
        callback: (Boolean) -> Unit
    ) {
        isConnecting = false

        if (billingResult.c() == BillingResponseCode.OK) {
            reconnectAttempts = 0
            callback(true)
        } else {
            if (hasReconnectAttemptsLeft()) {
                scheduleReconnectOnFailure(callback)
            } else {
                DplLogger.logDebug(
                    TAG,
                    "Max reconnect attempts reached after connection failure"
                )
                reconnectAttempts = 0
                callback(false)
            }
        }
    }

    /**
     * Reached from the state listener of any past connection attempt; it starts its own retry
     * chain with no caller callback, bounded by the same reconnectAttempts counter.
     */
    private fun handleDisconnect() {
        isConnecting = false
        DplLogger.logError(TAG, "Connection lost")

        if (hasReconnectAttemptsLeft()) {
            scheduleReconnectAfterLoss()
        } else {
            DplLogger.logDebug(TAG, "Max reconnect attempts reached")
            reconnectAttempts = 0
        }
    }

    private fun hasReconnectAttemptsLeft(): Boolean =
        reconnectAttempts < MAX_RETRY_COUNT

    private fun scheduleReconnectOnFailure(
        callback: (Boolean) -> Unit
    ) {
        reconnectAttempts++

        SubscriptionTracker.trackBillingRetry(
            "reconnect",
            reconnectAttempts,
            "setup_finished_failed",
            from,
            traceId
        )

        billingScope.launch {
            delay(RETRY_DELAY_MS)
            startConnectionUnchecked(callback)
        }
    }

    /**
     * Each step waits RETRY_DELAY_MS, then connects with a callback that logs the outcome, resets
     * the counter on success and continues the chain on failure while attempts remain.
     */
    private fun scheduleReconnectAfterLoss() {
        reconnectAttempts++

        SubscriptionTracker.trackBillingRetry(
            "reconnect",
            reconnectAttempts,
            "connection_lost",
            from,
            traceId
        )

        billingScope.launch {
            delay(RETRY_DELAY_MS)
            startConnectionUnchecked { success ->
                if (success) {
                    DplLogger.logVerbose(
                        TAG,
                        "Reconnect successful after connection lost"
                    )
                    reconnectAttempts = 0
                } else {
                    DplLogger.logDebug(
                        TAG,
                        "Reconnect failed after connection lost, attempts: $reconnectAttempts"
                    )
                    if (hasReconnectAttemptsLeft()) {
                        scheduleReconnectAfterLoss()
                    } else {
                        DplLogger.logDebug(
                            TAG,
                            "Max reconnect attempts reached after connection lost"
                        )
                        reconnectAttempts = 0
                    }
                }
            }
        }
    }

    /**
     * Uses SERVICE_DISCONNECTED and a fixed message, so product-query callers get an ordinary
     * failed result with a code to track.
     */
    private fun connectionFailedResult(): ProductQueryResult =
        ProductQueryResult(
            success = false,
            products = emptyList(),
            billingResult = BillingResult.d()
                .d(BillingResponseCode.SERVICE_DISCONNECTED)
                .b("BillingClient connection failed")
                .a()
        )

    /**
     * A new listener per attempt binds that attempt's callback; disconnects it reports go to
     * handleDisconnect, which does not use the callback.
     */
    private fun createStateListener(
        callback: (Boolean) -> Unit
    ): BillingClientStateListener =
        object : BillingClientStateListener {
            override fun onBillingSetupFinished(
                billingResult: BillingResult
            ) {
                handleConnectionResult(
                    billingResult,
                    callback
                )
            }

            override fun onBillingServiceDisconnected() {
                handleDisconnect()
            }
        }

    fun reconnectForPurchase(params: PurchaseFlowParams) {
        // The tracked attempt number is the fixed value 1; this path does not touch
        // reconnectAttempts itself.
        SubscriptionTracker.trackBillingRetry(
            "reconnect_purchase",
            1,
            "client_not_ready",
            from,
            traceId
        )

        ensureConnected { isReady ->
            launchFlowWhenReady(params, isReady)
        }
    }

    private fun launchFlowWhenReady(
        params: PurchaseFlowParams,
        isReady: Boolean
    ) {
        if (isReady) {
            startBillingFlow(params)
        } else {
            // -1 is outside BillingResponseCode and marks a connection that could not be made.
            params.listener.onError(
                -1,
                "Failed to connect to billing service"
            )
        }
    }

    private fun queryProductsWhenReady(
        onResult: (ProductQueryResult) -> Unit,
        productIds: List<String>,
        isReady: Boolean
    ) {
        if (!isReady) {
            onResult(connectionFailedResult())
            return
        }

        queryProducts(productIds, onResult)
    }

    private fun initAutoReconnect() {
        // Reads the cached switch, defaulting to true, so the first billingClient access sees the
        // value last saved by configListener, even before any Orange update arrives.
        autoReconnectEnabled = PreferenceHelper.getBooleanFromFile(
            context,
            "AccioMember",
            AUTO_RECONNECT_ENABLE_KEY,
            true
        )
        DplLogger.logVerbose(
            TAG,
            "Billing auto reconnect enabled: $autoReconnectEnabled"
        )
        SubscriptionTracker.trackAutoReconnectConfig(
            autoReconnectEnabled,
            "cache_init",
            from,
            traceId
        )
        OrangePlatform.registerListener(
            AUTO_RECONNECT_SWITCH_KEY,
            configListener
        )
    }

    /**
     * Any status value other than on turns auto reconnect off, and a missing value uses the
     * default on. The value is saved under the preference key that initAutoReconnect reads, so
     * later instances start with it.
     */
    private val configListener = object : OrangeConfigListenerV1 {
        override fun onConfigUpdate(namespace: String, customKeys: Boolean) {
            autoReconnectEnabled = OrangeConfig.getInstance().getConfig(
                AUTO_RECONNECT_SWITCH_KEY,
                "status",
                "on"
            ) == "on"
            PreferenceHelper.putBooleanInFile(
                context,
                "AccioMember",
                AUTO_RECONNECT_ENABLE_KEY,
                autoReconnectEnabled
            )
            DplLogger.logVerbose(
                TAG,
                "Orange onConfigUpdate auto reconnect enabled: $autoReconnectEnabled"
            )
            SubscriptionTracker.trackAutoReconnectConfig(
                autoReconnectEnabled,
                "orange_update",
                from,
                traceId
            )
        }
    }

    /**
     * Must stay below configListener and autoReconnectEnabled: property initialisers and init
     * blocks run in source order, so moving it up would register a listener that is still null.
     */
    init {
        initAutoReconnect()
    }

    /**
     * Leaves autoReconnectEnabled and the already-built client as they are.
     */
    private fun resetState() {
        isConnecting = false
        reconnectAttempts = 0
        retryCount = 0
        pendingListener = null
    }

    /**
     * The callback is optional; the code and debug message are passed through unchanged, or -1 if
     * no connection could be made.
     */
    fun acknowledgePurchase(
        purchaseToken: String,
        callback: ((Int, String) -> Unit)?
    ) {
        billingScope.launch {
            ensureConnected { isReady ->
                acknowledgeWhenReady(purchaseToken, callback, isReady)
            }
        }
    }

    /**
     * Unlike the ITEM_NOT_OWNED query, a restore never retries: no usable purchased entry gives
     * onCancel, and a failed query gives onError.
     */
    fun restorePurchases(listener: PurchaseListener) {
        billingScope.launch {
            ensureConnected { isReady ->
                restoreWhenReady(listener, isReady)
            }
        }
    }

    private fun acknowledgeWhenReady(
        purchaseToken: String,
        callback: ((Int, String) -> Unit)?,
        isReady: Boolean
    ) {
        if (!isReady) {
            callback?.invoke(-1, "Failed to connect to billing service")
            return
        }

        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()

        billingClient.a(params) { result ->
            callback?.invoke(result.c(), result.debugMessage)
        }
    }

    private fun restoreWhenReady(
        listener: PurchaseListener,
        isReady: Boolean
    ) {
        if (!isReady) {
            listener.onError(
                -1,
                "Failed to connect to billing service"
            )
            return
        }

        queryPurchases(
            productType = "subs",
            handleResult = { result, purchases ->
                handleRestoreResult(result, purchases, listener)
            }
        )
    }

    private fun handleRestoreResult(
        result: BillingResult,
        purchases: List<Purchase>,
        listener: PurchaseListener
    ) {
        if (result.c() == BillingResponseCode.OK) {
            dispatchFirstPurchase(purchases, listener)
            return
        }

        listener.onError(result.c(), result.debugMessage)
    }

    /**
     * premium#monthly#intro gives (premium, monthly, intro), premium#monthly gives (premium,
     * monthly, null), and plain premium gives (premium, null, null); parts after the third are
     * ignored.
     */
    private fun parseProductId(product: String): ProductIdParts {
        return if (product.contains("#")) {
            val parts = product.split("#")
            ProductIdParts(
                parts[0],
                parts.getOrNull(1),
                parts.getOrNull(2)
            )
        } else {
            ProductIdParts(product, null, null)
        }
    }

    /**
     * MAX_RETRY_COUNT caps both retryCount and reconnectAttempts; RETRY_DELAY_MS is the wait
     * before every flow retry and every reconnect.
     */
    companion object {
        const val TAG = "SubscriptionBillingClient"
        const val MAX_RETRY_COUNT = 3
        const val RETRY_DELAY_MS = 1000L
        const val AUTO_RECONNECT_SWITCH_KEY = "billing_auto_reconnect_switch"
        const val AUTO_RECONNECT_ENABLE_KEY = "billing_auto_reconnect_enable"

        /**
         * Called once per instance through the lazy billingScope, so release on one instance
         * cancels only that instance's work.
         */
        private fun createScope(): CoroutineScope =
            CoroutineScope(
                Dispatchers.getDispatcher() +
                        JobFactory.createJob()
            )

        private fun getApplication(): Application =
            SourcingBase.getInstance().applicationContext
    }
}
