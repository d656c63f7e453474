/*
 * Drives the action area of a subscription paywall: it binds the host activity's close, restore,
 * purchase, coupon, terms and contact views and routes their clicks into billing, restore, coupon
 * redemption or navigation. onPartCreate must run first, since it fetches the shared view model,
 * copies its source page and trace id, builds the session used for billing and restore, and only
 * then binds views, listeners and observers. The view model's selected plan, loading flag and plan
 * type decide the purchase button's label and visibility. Billing, restore and promotion callbacks
 * are posted to the main looper before they touch views, the dialog or the view model, and a
 * successful purchase marks the view model and closes the activity.
 */
package unnamed

import android.alibaba.member.base.MemberInterface
import android.alibaba.member.sdk.enums.ErrorCodeEnum
import android.alibaba.member.subscription.callback.RestoreCompletionListener
import android.alibaba.member.subscription.data.api.PromotionApi
import android.alibaba.member.subscription.data.api.PromotionApiImpl
import android.alibaba.member.subscription.data.model.PromotionInfo
import android.alibaba.member.subscription.facade.SubscriptionEntryHelper
import android.alibaba.member.subscription.facade.SubscriptionFacade
import android.alibaba.member.subscription.ui.CouponCodeDialog
import android.nirvana.core.bus.route.RouteConfig
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.galnetra.android.app.R
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.intl.android.mtop.MtopClient
import java.net.URLEncoder

/**
 * Every view reference is nullable because each lookup goes through the possibly absent
 * hostActivity.
 */
class PlanActionPart : BasePart() {

    private var primaryButton: Button? = null
    private var restoreButton: TextView? = null
    private var closeButton: ImageView? = null
    private var couponLinkView: TextView? = null

    private var viewModel: SubscriptionPaywallViewModel? = null
    /**
     * Created in onPartCreate only when a host activity exists and cleared in onPartDestroy;
     * restore and purchase return early while it is null.
     */
    private var subscriptionAction: SubscriptionSession? = null
    private val promotionApi: PromotionApi = PromotionApiImpl()

    /**
     * Copied once from the view model at creation and empty when it or its value is absent; passed
     * to the session, tracking and the forbidden-country fallback.
     */
    private var sourcePage: String = ""
    private var traceId: String = ""

    override fun onPartCreate(savedInstanceState: Bundle?) {
        super.onPartCreate(savedInstanceState)
        viewModel = getViewModel(SubscriptionPaywallViewModel::class.java)
        sourcePage = viewModel?.from ?: ""
        traceId = viewModel?.traceId ?: ""
        // The session exists before listeners are bound, so restore and purchase clicks find it
        // ready.
        hostActivity?.let { subscriptionAction = SubscriptionSession.create(it, sourcePage, traceId) }
        bindViews()
        bindClickListeners()
        observePlan()
    }

    override fun onPartDestroy() {
        super.onPartDestroy()
        subscriptionAction?.reset()
        subscriptionAction = null
    }

    private fun bindViews() {
        closeButton = hostActivity?.findViewById(R.id.btnClose)
        restoreButton = hostActivity?.findViewById(R.id.btnRestore)
        primaryButton = hostActivity?.findViewById(R.id.btnPrimary)
        couponLinkView = hostActivity?.findViewById(R.id.linkCouponCode)
        // The semi-bold typeface is applied in a posted runnable on a later pass of the UI thread,
        // not during binding.
        primaryButton?.post { primaryButton?.typeface = FontManager.getSemiBoldTypeface() }
    }

    private fun bindClickListeners() {
        closeButton?.setOnClickListener { hostActivity?.finish() }
        primaryButton?.setOnClickListener { purchasePlan() }
        restoreButton?.setOnClickListener { restorePurchases() }
        couponLinkView?.setOnClickListener { showCouponDialog() }
        hostActivity?.findViewById<View>(R.id.linkTos)?.setOnClickListener {
            RouteConfig.getInstance().getRouter().jumpPage(hostActivity, TERMS_URL)
        }
        hostActivity?.findViewById<View>(R.id.iv_contact_us)?.setOnClickListener {
            openCustomerService()
            // Contact tracking fires only when a cycle value is present; opening customer service
            // does not depend on it.
            viewModel?.cycleLiveData?.value?.let { cycle ->
                DplLogger.logVerbose(TAG, "Track: Contact us - cycle=$cycle, traceId=$traceId")
                SubscriptionTracker.trackContactUs(cycle, traceId)
            }
        }
    }

    private fun observePlan() {
        val vm = viewModel ?: return
        val activity = hostActivity ?: return
        // All three observers funnel into updateButtonVisibility, so the button follows whichever
        // of plan, loading state or plan type changes; only the plan observer also updates the
        // label.
        vm.selectedPlanLiveData.observe(activity) { plan ->
            setButtonText(plan?.buttonText)
            updateButtonVisibility()
        }
        vm.plansLoadingLiveData.observe(activity) {
            updateButtonVisibility()
        }
        vm.planTypeLiveData.observe(activity) {
            updateButtonVisibility()
        }
    }

    private fun setButtonText(text: String?) {
        // A null plan label falls back to the switch-to-annual string.
        primaryButton?.text = text ?: hostActivity?.getString(R.string.subscription_switch_to_annually)
    }

    private fun updateButtonVisibility() {
        val vm = viewModel ?: return
        // An unset loading value counts as not loading, so a selected plan with a plan type set
        // shows the button; loading true, no plan or no plan type hides it with GONE.
        val isLoading = vm.plansLoadingLiveData.value ?: false
        val hasPlan = vm.selectedPlanLiveData.value != null
        primaryButton?.visibility =
            if (!isLoading && hasPlan && vm.hasPlanTypeSet()) View.VISIBLE else View.GONE
    }

    private fun showCouponDialog() {
        hostActivity?.let { activity ->
            CouponCodeDialog(activity).apply {
                // The dialog's own trace id, not the part's, is the one passed through redemption
                // and billing.
                setOnCouponCodeListener { couponCode, traceId -> onCouponEntered(this, couponCode, traceId) }
                showDialog()
            }
        }
    }

    private fun onCouponEntered(couponDialog: CouponCodeDialog, couponCode: String, dialogTraceId: String) {
        redeemCoupon(couponDialog, couponCode, dialogTraceId)
    }

    private fun showError(message: String) {
        hostActivity?.let { activity -> ToastHelper.showToast(activity, message) }
    }

    /**
     * Undoes the disabled, half-transparent state that restorePurchases applies.
     */
    private fun enableButtons() {
        restoreButton?.isEnabled = true
        restoreButton?.alpha = 1.0f
        primaryButton?.isEnabled = true
        primaryButton?.alpha = 1.0f
    }

    private fun openCustomerService() {
        val activity = hostActivity ?: return
        val mtopClient = MemberInterface.getInstance()
        // A logged-out user is sent to login and the page is not opened.
        if (!mtopClient.isLoggedIn()) {
            mtopClient.startLogin(activity)
            return
        }
        val client = MtopClient.getMtopRuntime()
        val runtimeContext = SourcingBase.getInstance().getRuntimeContext()
        // envMode 1 selects the pre-release host
        val isPre = client != null && client.envMode == 1
        // The URL combines app flavour, environment and current language, with the session id
        // appended only when non-empty.
        val host = if (runtimeContext.isAccioCnApp()) "assistant-cn.example" else "assistant.example"
        val subdomain = if (isPre) "pre-www." else "www."
        var env = "https://$subdomain$host/alibot/open-v2?language=${runtimeContext.getCurrentLanguage()}"
        val sessionId = mtopClient.getSessionId()
        if (sessionId != null && sessionId.isNotEmpty()) {
            env = "$env&sessionId=$sessionId"
        }
        try {
            // The whole URL is encoded so it travels as one query value inside the goToWebView
            // route, the title likewise; any exception ends the method without navigating.
            val url = URLEncoder.encode(env, "UTF-8")
            val title = URLEncoder.encode(activity.getString(R.string.customer_service_title), "UTF-8")
            RouteConfig.getInstance().getRouter().jumpPage(activity, "enapp://goToWebView?url=$url&customTitle=$title&disableMenu=true&showLoading=true")
        } catch (
            _: Exception) {
        }
    }

    private fun redeemCoupon(couponDialog: CouponCodeDialog, couponCode: String, dialogTraceId: String) {
        val vm = viewModel ?: return
        val activity = hostActivity ?: return
        val currentPlanType = vm.getCurrentPlanType()
        // The source tag carries the code, e.g. code ABC gives coupon:ABC, and the same format is
        // passed to billing later.
        val from = "coupon:$couponCode"
        DplLogger.logVerbose(TAG, "Track: Click coupon - currentPlan=$currentPlanType, productId=$couponCode, from=$from, traceId=$dialogTraceId")
        SubscriptionTracker.trackClickCoupon(currentPlanType, couponCode, from, dialogTraceId)
        // Lets both callbacks report how long the promotion query took, in milliseconds.
        val startTime = System.currentTimeMillis()
        promotionApi.queryPromotionInfo(couponCode, "ANDROID", object : PromotionApi.Callback<PromotionInfo> {
            override fun onSuccess(info: PromotionInfo?) {
                val costTime = System.currentTimeMillis() - startTime
                // A missing or empty promotion value is handled like an invalid code; otherwise
                // its string form becomes the product id to bill, and an UPGRADE action type marks
                // the purchase as an upgrade.
                if (info?.promotionInfo != null && info.promotionInfo!!.isNotEmpty()) {
                    val actualProductId = info.promotionInfo.toString()
                    val isUpgrade = "UPGRADE" == info.actionType
                    DplLogger.logVerbose(TAG, "Track: Query promotion success - productId=$actualProductId, costTime=$costTime ms")
                    SubscriptionTracker.trackQueryPromotion(dialogTraceId, true, null, costTime)
                    // Posting to the main looper keeps dialog and billing work on the UI thread
                    // whichever thread delivers the callback.
                    Handler(Looper.getMainLooper()).post { subscribeWithCoupon(couponDialog, actualProductId, couponCode, isUpgrade, dialogTraceId) }
                } else {
                    val errorMsg = activity.getString(R.string.coupon_code_error_invalid)
                    Handler(Looper.getMainLooper()).post {
                        showError(errorMsg)
                        couponDialog.onRedeemFailure(errorMsg)
                    }
                    DplLogger.logDebug(TAG, "Track: Query promotion failed - null response, costTime=$costTime ms")
                    SubscriptionTracker.trackQueryPromotion(dialogTraceId, false, "null response", costTime)
                }
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                val costTime = System.currentTimeMillis() - startTime
                // Only the invalid-coupon error code gets the specific message; every other code
                // shows the generic failure text, in both the toast and the dialog.
                val couponError = if (ErrorCodeEnum.INVALID_COUPON_CODE.code == errorCode)
                    activity.getString(R.string.coupon_code_error_invalid)
                else
                    activity.getString(R.string.common_failed)
                Handler(Looper.getMainLooper()).post {
                    showError(couponError)
                    couponDialog.onRedeemFailure(couponError)
                }
                val fullMessage = SubscriptionTracker.buildErrorMessage(errorCode, errorMessage)
                DplLogger.logDebug(TAG, "Track: Query promotion failed - error=$fullMessage, costTime=$costTime ms")
                SubscriptionTracker.trackQueryPromotion(dialogTraceId, false, fullMessage, costTime)
            }
        })
    }

    private fun subscribeWithCoupon(couponDialog: CouponCodeDialog, productId: String, couponCode: String, isUpgrade: Boolean, dialogTraceId: String) {
        val vm = viewModel ?: return
        val activity = hostActivity ?: return
        // Uses the helper rather than the part's session, passing the original transaction id and
        // the coupon source tag.
        SubscriptionEntryHelper.launchBilling(
            activity, productId, vm.getOriginalTransactionId(), "coupon:$couponCode", isUpgrade, dialogTraceId,
            object : MemberInterface.SubscriptionResultCallback {
                override fun onSubscriptionSuccess() {
                    Handler(Looper.getMainLooper()).post {
                        // The dialog is told first, then the view model is marked purchased and
                        // the activity closes.
                        couponDialog.onRedeemSuccess()
                        vm.setPurchaseSucceeded(true)
                        activity.finish()
                    }
                }
                override fun onSubscriptionFailed(errorMessage: String?) {
                    Handler(Looper.getMainLooper()).post {
                        // A null or empty billing message falls back to the generic failure text,
                        // while a cancel reports null to the dialog.
                        couponDialog.onRedeemFailure(
                            if (errorMessage.isNullOrEmpty()) activity.getString(R.string.common_failed) else errorMessage
                        )
                    }
                }
                override fun onSubscriptionCancel() {
                    Handler(Looper.getMainLooper()).post { couponDialog.onRedeemFailure(null) }
                }
            }
        )
    }

    private fun restorePurchases() {
        val vm = viewModel ?: return
        val action = subscriptionAction ?: return
        // Both buttons are disabled and dimmed to half opacity while the restore runs; both
        // listener paths re-enable them on the main looper.
        restoreButton?.isEnabled = false
        restoreButton?.alpha = 0.5f
        primaryButton?.isEnabled = false
        primaryButton?.alpha = 0.5f
        action.restorePurchases(object : RestoreCompletionListener {
            override fun onRestoreComplete() {
                DplLogger.logVerbose(TAG, "Restore complete")
                Handler(Looper.getMainLooper()).post {
                    // A completed restore is recorded as a successful purchase, but the activity
                    // stays open.
                    vm.setPurchaseSucceeded(true)
                    enableButtons()
                }
            }
            override fun onRestoreError(errorMessage: String?) {
                DplLogger.logDebug(TAG, "Restore failed: $errorMessage")
                Handler(Looper.getMainLooper()).post { enableButtons() }
            }
        })
    }

    private fun purchasePlan() {
        // Throttled by TAG, so rapid repeat taps stop here before any other check.
        if (ClickThrottle.isThrottled(TAG)) return
        val vm = viewModel ?: return
        val action = subscriptionAction ?: return
        // In a forbidden country no billing starts; the facade's subscription screen is shown
        // instead.
        if (vm.isForbiddenCountry) {
            hostActivity?.let { SubscriptionFacade.showSubscription(it, sourcePage, traceId) }
            return
        }
        // Nothing happens until a plan is selected.
        val plan = vm.selectedPlanLiveData.value ?: return
        val originalTransactionId = vm.getOriginalTransactionId()
        // Only an UPGRADE action type flags the launch as a switch or upgrade.
        val isSwitchOrUpgrade = "UPGRADE" == plan.actionType
        // The click is tracked before billing starts, with the current plan type, selected plan
        // type and cycle as they stand at the tap.
        SubscriptionTracker.trackClickSubscription(
            vm.getCurrentPlanType(),
            vm.planTypeLiveData.value,
            vm.cycleLiveData.value,
            traceId, sourcePage, false, false
        )
        // Success is applied on the main looper; failure is only logged and tracked, and cancel
        // does nothing.
        action.launchBilling(plan.productId, originalTransactionId, isSwitchOrUpgrade, object : MemberInterface.SubscriptionResultCallback {
            override fun onSubscriptionSuccess() {
                Handler(Looper.getMainLooper()).post {
                    vm.setPurchaseSucceeded(true)
                    hostActivity?.finish()
                }
            }
            override fun onSubscriptionFailed(errorMessage: String?) {
                DplLogger.logDebug(TAG, "Subscription failed: $errorMessage")
                SubscriptionTracker.trackSubscriptionFailed(errorMessage, plan.productId, traceId, sourcePage)
            }
            override fun onSubscriptionCancel() {}
        })
    }

    companion object {
        /**
         * Also serves as the throttle key in purchasePlan.
         */
        private const val TAG = "ActionPart"
        private const val TERMS_URL = "https://cdn.contract.example/terms/common_platform_service/20260410203227909/20260410203227909.html?lng=en&page_id=i4hvibkxclybasqb1a0aa99af3412b30df94105fd8&spm=a2700.other"
    }
}
