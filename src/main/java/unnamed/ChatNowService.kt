package unnamed

import android.alibaba.member.base.MemberInterface
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.nirvana.core.async.TaskFactory
import android.nirvana.core.bus.route.RouteConfig
import android.text.TextUtils
import com.galnetra.android.app.R
import com.galnetra.android.product.detail.chat.ChatDistributeResponse
import com.galnetra.android.product.detail.chat.ProductChatAuthorizationCoordinator

/**
 * Singleton, so distributeCache is shared by every caller in the process.
 */
object ChatNowService {
    
    private const val TAG = "ChatNowService"
    /**
     * Keyed by the signed-in account and product id, and held in memory only, so an account signed
     * in later never reads an earlier account's entry. A new distribute result replaces the entry,
     * and only clearDistributeData or clearAllDistributeData removes it.
     */
    private val distributeCache: MutableMap<String, DistributeData> = mutableMapOf()
    
    /**
     * Handle Chat Now button click
     */
    fun handleChatNowClick(
        requestId: String?,
        conversationId: String?,
        context: Context,
        chatModel: ChatNowModel,
        onLoadingStateChange: (Boolean) -> Unit = { _ -> },
        onError: (String) -> Unit = { _ -> }
    ) {
        // Checks run in order: data source, chat token, then authorization. The first failure
        // calls onError and stops. Loading is only turned on later, in the guest path.
        DplLogger.logVerbose(TAG, "handleChatNowClick started")
        
        // Only allow Alibaba.com data source
        if (chatModel.dataSource!= "Alibaba.com") {
            DplLogger.logDebug(TAG, "DataSource is not Alibaba.com (${chatModel.dataSource}), Chat Now not supported")
            onError(context.getString(R.string.chat_error_unsupported_datasource))
            return
        }
        
        // Verify we have chat token
        if (TextUtils.isEmpty(chatModel.chatToken)) {
            DplLogger.logDebug(TAG, "ChatToken is empty, cannot proceed")
            onError(context.getString(R.string.chat_error_empty_token))
            return
        }
        
        // Captured before authorize runs. Logging in during authorize changes isLoggedIn, and the
        // flow after login must branch on the status the user started with.
        val wasGuestUser = isGuestUser().also {
            DplLogger.logVerbose(TAG, "Original user status: wasGuestUser=$it")
        }

        // Always do login if needed, then handle chat
        ProductChatAuthorizationCoordinator.authorize(context) { authorized ->
            if (authorized) {
                handleAuthorizedChat(requestId, conversationId,
                    context, chatModel, wasGuestUser, onLoadingStateChange, onError
                )
            } else {
                // A declined or cancelled authorization resets loading without calling onError.
                onLoadingStateChange(false)
            }
        }
    }
    
    /**
     * Handle chat after user is authorized
     * Simplified flow based on original user status
     */
    private fun handleAuthorizedChat(
        requestId: String?,
        conversationId: String?,
        context: Context,
        chatModel: ChatNowModel,
        wasGuestUser: Boolean,
        onLoadingStateChange: (Boolean) -> Unit,
        onError: (String) -> Unit
    ) {
        if (wasGuestUser) {
            // Originally guest user: Always need new distribution after authorization
            DplLogger.logVerbose(TAG, "Originally guest user, performing distribution after authorization")
            // Every exit from distributeAndOpenChat turns loading back off: the validation
            // failure, the success handler and the failure handler.
            onLoadingStateChange(true)
            distributeAndOpenChat(requestId, conversationId, context, chatModel, onLoadingStateChange, onError)
        } else if (hasDistributedDataForLoggedInUser(chatModel)) {
            // Originally logged-in user with existing distribute data: Use cached data directly
            DplLogger.logVerbose(TAG, "Originally logged-in user with distributed data, opening chat directly")
            // Both logged-in branches call proceedToChat, which itself prefers cached distribute
            // data over the model's own token and supplier.
            proceedToChat(context, chatModel, onError)
        } else {
            // Originally logged-in user without distribute data: Use original product data
            DplLogger.logVerbose(TAG, "Originally logged-in user without distribute data, using original data")
            proceedToChat(context, chatModel, onError)
        }
    }
    
    /**
     * Check if logged-in user has valid distributed data
     */
    private fun hasDistributedDataForLoggedInUser(chatModel: ChatNowModel): Boolean {
        // Guest users always need distribution after authorization
        if (isGuestUser()) {
            // Reads the current status, which is the status after authorization when called from
            // handleAuthorizedChat.
            return false
        }
        
        return hasDistributedData(chatModel.productId)
    }
    
    /**
     * Perform distribution and open chat
     * Used when: guest user after login
     */
    private fun distributeAndOpenChat(
        requestId: String?,
        conversationId: String?,
        context: Context,
        chatModel: ChatNowModel,
        onLoadingStateChange: (Boolean) -> Unit,
        onError: (String) -> Unit
    ) {
        // Validate required data
        if (chatModel.supplierAliId <= 0 || TextUtils.isEmpty(chatModel.chatToken)) {
            // A supplierAliId of zero or less, or an empty token, is not sent to distributeChat.
            DplLogger.logDebug(TAG, "Missing required data for chat distribute")
            onLoadingStateChange(false)
            onError(context.getString(R.string.chat_error_missing_required_data))
            return
        }

        // Async distribute call with loading state management
        TaskFactory.forJob {
            // Any exception thrown here, including from distributeChat, is delivered to onFailure.
            requestDistribute(requestId, conversationId, chatModel)
        }.onSuccess { response: ChatDistributeResponse ->
            // Handle successful distribute response
            onChatDistributeSuccess(
                onLoadingStateChange, chatModel,
                context,
                onError,
                response
            )
        }.onError { e: Exception ->
            onChatDistributeFailure(onLoadingStateChange, context, chatModel, onError, e)
        }.execute()
    }

    @Throws(Exception::class)
    private fun requestDistribute(
        requestId: String?,
        conversationId: String?, chatModel: ChatNowModel
    ): ChatDistributeResponse {
        // chatTokenOrNull was checked non-empty by distributeAndOpenChat before this job starts,
        // and the !! below depends on that check.
        val ns = ProductDetailGateway.getInstance()
        return ns.distributeChat(
            requestId,
            conversationId, chatModel.chatToken!!, chatModel.productId,
            chatModel.supplierAliId
        )
    }

    private fun onChatDistributeSuccess(
        onLoadingStateChange: (Boolean) -> Unit,
        chatModel:ChatNowModel,
        context: Context,
        onError: (String) -> Unit,
        response: ChatDistributeResponse
    ) {
        // Distribution successful, hide loading and proceed to open chat
        onLoadingStateChange(false)
        DplLogger.logVerbose(TAG, "Chat distribute success")

        // Update chatToken if new one is provided
        val newChatToken = response.chatToken
        val newSupplierAliId: Long? = response.supplierAliId

        // Only a non-empty new token is cached and used. The copied model takes the response's
        // token and supplierAliId and keeps its other fields.
        if (!TextUtils.isEmpty(newChatToken)) {
            cacheDistributeResponse(chatModel.productId, response)

            val updatedChatModel = chatModel.copy(
                chatToken =  newChatToken,
                supplierAliId = newSupplierAliId!!
            )

            DplLogger.logVerbose(TAG,
                "Chat distribute returned - accountId: ${response.accountId}, " +
                        "supplierAliId: ${response.supplierAliId}, supplierName: " +
                        "${response.supplierName}"
            )

            openChatAfterDistributeSuccess(context, updatedChatModel, onError)
        } else {
            // Unlike the failure path, an empty new token does not fall back to the original
            // token, and nothing is cached.
            DplLogger.logDebug(TAG, "New chat token is empty")
            onError(context.getString(R.string.chat_error_failed_get_new_token))
        }
    }

    private fun onChatDistributeFailure(
        onLoadingStateChange: (Boolean) -> Unit,
        context: Context, chatModel: ChatNowModel, onError: (String) -> Unit, e: Exception
    ) {
        // Distribution failed, hide loading but still open chat with original chatToken
        onLoadingStateChange(false)
        // A failed distribute still opens chat, using the original token and without
        // tmPaasShopAliId.
        DplLogger.logDebug(TAG, "Chat distribute failed: ${e.message}")
        openChatAfterDistributeFailure(context, chatModel, onError)
    }

    /**
     * Proceed to open chat with appropriate data
     * Uses cached distribute data when available, otherwise original product data
     */
    private fun proceedToChat(
        context: Context,
        chatModel: ChatNowModel,
        onError: (String) -> Unit
    ) {
        try {
            // Try to get distributed data first
            val distributeData = getDistributeData(chatModel.productId)

            // When cached distribute data is present and valid, it replaces the model's own
            // chatToken and supplierAliId.
            if (distributeData != null && distributeData.hasValidData()) {
                // Create ChatNowModel with distributed data
                val distributedChatModel = chatModel.copy(
                    chatToken = distributeData.chatToken,
                    supplierAliId = distributeData.supplierAliId
                )

                val chatParams = buildChatParams(distributedChatModel, true)
                DplLogger.logVerbose(TAG, "Opening chat with cached distribute data: customer service ${distributeData.customerServiceName}")

                if (openChatPage(context, chatParams)) {
                    // Track successful chat open at source
                    trackChatOpen(chatParams)
                } else {
                    onError(context.getString(R.string.chat_error_failed_to_open))
                }
            } else {
                if (TextUtils.isEmpty(chatModel.chatToken)) {
                    DplLogger.logDebug(TAG, "Final check: chat token is still empty")
                    trackChatError(chatModel, "chatToken_is_empty")
                    onError("Chat token is empty")
                    return
                }

                val chatParams = buildChatParams(chatModel, true)
                DplLogger.logVerbose(TAG, "Opening chat with original product data")

                if (openChatPage(context, chatParams)) {
                    // Track successful chat open at source
                    trackChatOpen(chatParams)
                } else {
                    onError(context.getString(R.string.chat_error_failed_to_open))
                }
            }
        } catch (e: Exception) {
            // Exceptions from reading the cache, copying the model or building params all surface
            // as a failed-to-open error.
            DplLogger.logDebug(TAG, "Error in proceedToChat: ${e.message}")
            onError(context.getString(R.string.chat_error_failed_to_open))
        }
    }
    
    /**
     * 检查商品是否已有分配的聊天数据
     */
    private fun hasDistributedData(productId: String): Boolean {
        // A lookup that throws is treated the same as having no cached data.
        return try {
            val data = getDistributeData(productId)
            data?.hasValidData() == true
        } catch (e: Exception) {
            DplLogger.logDebug(TAG, "Failed to check distributed chat data: ${e.message}")
            false
        }
    }
    
    /**
     * Open chat after distribute failure
     * Uses original chatToken from product data
     */
    private fun openChatAfterDistributeFailure(
        context: Context,
        chatModel: ChatNowModel,
        onError: (String) -> Unit
    ) {
        if (TextUtils.isEmpty(chatModel.chatToken)) {
            DplLogger.logDebug(TAG, "Final check: chat token is still empty")
            trackChatError(chatModel, "chatToken_is_empty")
            onError(context.getString(R.string.chat_error_empty_token))
            return
        }

        // Passing false leaves tmPaasShopAliId null, so the URL omits that parameter.
        val chatParams = buildChatParams(chatModel, false)
        DplLogger.logVerbose(TAG, "Opening chat after distribute failed")

        if (openChatPage(context, chatParams)) {
            trackChatOpen(chatParams)
        } else {
            onError(context.getString(R.string.chat_error_failed_to_open))
        }
    }
    
    /**
     * Open chat after distribute success
     * Uses the chatToken of the distributed chat model
     */
    private fun openChatAfterDistributeSuccess(
        context: Context, chatModel: ChatNowModel,
        onError: (String) -> Unit
    ) {
        if (TextUtils.isEmpty(chatModel.chatToken)) {
            DplLogger.logDebug(TAG, "Final check: chat token is still empty")
            trackChatError(chatModel, "chatToken_is_empty")
            onError(context.getString(R.string.chat_error_empty_token))
            return
        }

        val chatParams = buildChatParams (chatModel, true)
        DplLogger.logVerbose(TAG, "Opening chat after distribute success")

        if (openChatPage(context, chatParams)) {
            trackChatOpen(chatParams)
        } else {
            onError(context.getString(R.string.chat_error_failed_to_open))
        }
    }
    
    /**
     * Build ChatParams from ChatNowModel
     */
    private fun buildChatParams(
        chatModel:  ChatNowModel,
        useDistributedChatParams: Boolean
    ): ChatParams {
        // targetAliId is always the model's supplierAliId. tmPaasShopAliId repeats the same value
        // only on distributed paths.
        val targetAliId = chatModel.supplierAliId

        val tmPaasShopAliId = if (useDistributedChatParams) {
            chatModel.supplierAliId
        } else {
            null
        }

        // The !! throws if chatTokenOrNull is null. proceedToChat catches that, and the other
        // callers check the token first.
        return ChatParamsFactory.create(
            chatToken = chatModel.chatToken!!,
            productId = chatModel.productId,
            targetAliId = targetAliId,
            tmPaasShopAliId = tmPaasShopAliId
        )
    }
    
    /**
     * Open chat page with built URL
     */
    private fun openChatPage(
        context: Context, chatParams: ChatParams): Boolean {
        try {
            val chatUrl = buildChatUrl(context, chatParams)
            // The context must be an Activity. Any other Context throws ClassCastException here,
            // which is caught and reported as false.
            RouteConfig.getInstance().getRouteApi().jumpPage(context as Activity, chatUrl)
            return true
        } catch (e: Exception) {
            DplLogger.logDebug(TAG, "Failed to open chat page: ${e.message}")
            return false
        }
    }
    
    private fun buildChatUrl(
        _context: Context,
        chatParams: ChatParams
    ): String {
        // With tmPaasShopAliId = 123 the URL ends "&fromPage=...&tmPaasShopAliId=123". With null
        // it ends at the fromPage value.
        return "enalibaba://atmTalking?" +
               "chatToken=${Uri.encode(chatParams.chatToken)}&" +
               "productId=${Uri.encode(chatParams.productId)}&" +
               "targetAliId=${chatParams.targetAliId}&" +
               "bizType=${chatParams.bizType}&" +
               "cardType=${chatParams.cardType}&" +
               "scene=${chatParams.scene}&" +
               "fromPage=${chatParams.fromPage}" +
               (chatParams.tmPaasShopAliId?.let { "&tmPaasShopAliId=$it" } ?: "")
    }
    
    /**
     * Check if current user is guest (not logged in)
     */
    private fun isGuestUser(): Boolean {
        // Reads the live login state on every call, so results before and after authorize can
        // differ.
        return !MemberInterface.getInstance().isLoggedIn()
    }

    /**
     * Set distribute data for a product
     */
    fun cacheDistributeData(productId: String, distributeData: DistributeData) {
        // Store in cache
        distributeCache[distributeKey(productId)] = distributeData

        // Overwrites any earlier entry for the same account and product.
        DplLogger.logVerbose(TAG, "Set chat distribute data for product: $productId, " +
                  "customer service: ${distributeData.customerServiceName} (${distributeData.supplierAliId})")
    }

    /**
     * Get distribute data for a product
     */
    fun getDistributeData(productId: String): DistributeData? {
        return distributeCache[distributeKey(productId)]
    }

    private fun distributeKey(productId: String): String =
        "${MemberInterface.getInstance().getAliId()}/$productId"

    /**
     * After clearing, hasDistributedData returns false, so the next triggerAutoDistribute for this
     * product requests again.
     */
    fun clearDistributeData(productId: String) {
        distributeCache.remove(distributeKey(productId))
        DplLogger.logVerbose(TAG, "Cleared chat distribute data for product: $productId")
    }

    private fun clearAllDistributeData() {
        distributeCache.clear()
        DplLogger.logVerbose(TAG, "Cleared all chat distribute data")
    }

    /**
     * Trigger automatic background distribution for logged-in users
     * 
     * Runs only when:
     * - User is logged in (not guest)
     * - Product has valid chatToken and supplierAliId
     * - Product doesn't already have distributed chat data
     *
     * @param productId Product ID
     * @param chatToken Valid chat token
     * @param supplierAliId Valid supplier Alibaba ID
     */
    fun triggerAutoDistribute(
        requestId: String?,
        conversationId: String?,
        productId: String,
        chatToken: String,
        supplierAliId: Long
    ) {
        // Each check below returns with only a log line: guest user, product already distributed,
        // then an empty token or a supplierAliId of zero or less.
        DplLogger.logVerbose(TAG, "triggerAutoDistributeForLoggedInUser started for product: $productId")

        // Guest users don't need auto distribute
        if (isGuestUser()) {
            DplLogger.logVerbose(TAG, "Guest user detected, skipping auto distribute")
            return
        }
        
        // Check if already has distributed data
        if (hasDistributedData(productId)) {
            DplLogger.logVerbose(TAG, "Product $productId already has distributed chat data, skipping")
            return
        }

        // Validate parameters
        if (chatToken.isEmpty() || supplierAliId <= 0) {
            DplLogger.logDebug(TAG, "Invalid parameters for auto distribute: supplierAliId=$supplierAliId")
            return
        }

        // Start background distribute call
        startBackgroundDistribute(requestId, conversationId, productId, chatToken, supplierAliId)
    }

    /**
     * topci and parentTopic receive requestId and conversationId from startBackgroundDistribute.
     */
    private fun requestAutoDistribute(
        topci: String?,
        parentTopic: String?,
        chatToken: String,
        productId: String,
        supplierAliId: Long
    ): ChatDistributeResponse {
        return ProductDetailGateway.getInstance().distributeChat(
            topci, parentTopic, chatToken, productId, supplierAliId)

    }
    
    /**
     * Start background distribute call without blocking UI
     */
    private fun startBackgroundDistribute(
        requestId: String?,
        conversationId: String?,
        productId: String,
        chatToken: String,
        supplierAliId: Long
    ) {
        DplLogger.logVerbose(TAG, "Starting background chat distribute for product: $productId")

        // No loading or error callback reaches the UI here. A failure is only logged and caches
        // nothing, so a later trigger requests again.
        TaskFactory.forJob {
            requestAutoDistribute(requestId, conversationId, chatToken, productId, supplierAliId)
        }.onSuccess { response: ChatDistributeResponse ->
            // Handle successful distribute response
            onAutoDistributeSuccess(productId, response)
        }.onError { e: Exception ->
            onAutoDistributeFailure(productId, e)
        }.execute()
    }
    
    /**
     * Handle successful automatic background distribute
     */
    private fun onAutoDistributeSuccess(productId: String, response: ChatDistributeResponse) {
        DplLogger.logVerbose(TAG, "Background chat distribute success for product: $productId")

        // Cache the distributed data for instant use
        cacheDistributeResponse(productId, response)

        DplLogger.logVerbose(
            TAG,
            "Auto distribute completed - accountId: ${response.accountId}, " +
                    "supplierAliId: ${response.supplierAliId}, supplierName: ${response.supplierName}"
        )
    }
    
    /**
     * Cache distribute response data for future use
     */
    private fun cacheDistributeResponse(productId: String, distributeResponse: ChatDistributeResponse) {
        // The response is cached whatever its token holds, and hasValidData decides later whether
        // the entry is used. A conversion error is logged and leaves the cache unchanged.
        try {
            // Convert to internal DistributeData format
            val distributeData = DistributeData.fromResponse(distributeResponse)

            // Store in local cache
            cacheDistributeData(productId, distributeData)

            DplLogger.logVerbose(
                TAG,
                "Cached chat distribute data for product: $productId, " +
                        "customer service: ${distributeData.customerServiceName} (${distributeData.supplierAliId}), " +
                        "original merchant data preserved"
            )
        } catch (e: Exception) {
            DplLogger.logDebug(TAG, "Failed to cache chat distribute data: ${e.message}")
        }
    }
    
    /**
     * Handle failed automatic background distribute
     */
    private fun onAutoDistributeFailure(productId: String, e: Exception) {
        DplLogger.logDebug(TAG, "Background chat distribute failed for product: $productId, error: ${e.message}")
    }

    /**
     * Track chat_open event at source
     *
     * @param chatParams The chat parameters to track
     */
    private fun trackChatOpen(chatParams: ChatParams) {
        DplLogger.logVerbose(TAG, "Track: chat_open for product ${chatParams.productId}")
        AccioChatTracker.trackChatOpen(chatParams)
    }

    /**
     * Track chat_now_error event at source
     *
     * @param chatModel The chat now model
     * @param errorMsg Error message to track
     */
    private fun trackChatError(chatModel: ChatNowModel, errorMsg: String) {
        DplLogger.logVerbose(TAG, "Track: chat_now_error for product ${chatModel.productId}, msg: $errorMsg")
        AccioChatTracker.trackChatNowError(
            chatModel.productId,
            chatModel.conversationId,
            errorMsg
        )
    }

}
