/*
 * Drives the subscribe action area of the China paywall: it looks up views in the host activity,
 * wires the click handlers and observes the shared SubscriptionPaywallViewModel. A subscribe tap
 * passes a chain of guards and then calls subscribePlan. The pre-order result comes back on
 * cnResultLiveData and becomes an ACTION_VIEW intent built from alipayJumpSchema. A later result
 * on verificationResultLiveData chooses between success (mark purchased, refresh member, close)
 * and a not-confirmed toast. onPartCreate must run its steps in order, because the view fields are
 * lateinit and planCode and sourceId are read from the view model before any listener uses them.
 */
package unnamed

import android.alibaba.member.base.MemberInterface
import android.alibaba.member.subscription.data.model.SubscriptionCNResult
import android.alibaba.member.subscription.facade.SubscriptionFacade
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.nirvana.core.bus.route.RouteConfig
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.intl.android.mtop.MtopClient
import java.net.URLEncoder

class SubscriptionCNActionPart : BasePart() {
    companion object {
        const val TAG = "CNActionPart"
        const val TERMS_URL = "https://cdn.contract.example/terms/common_platform_service/20260406201442815/20260406201442815.html"
    }

    private lateinit var btnSubscribe: Button
    private lateinit var btnClose: ImageView
    private lateinit var autoRenewalContainer: ViewGroup
    private lateinit var checkbox: CheckBox
    private lateinit var tvAutoRenewalTitle: TextView
    private var viewModel: SubscriptionPaywallViewModel? = null
    /**
     * A single span instance, attached by buildAgreementText to the agreement name only, so only
     * that part of the sentence opens the terms page.
     */
    private val spanClick: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) = onTermsClicked()
    }
    /**
     * Filled from the view model's from and traceId, or left empty when there is no view model,
     * and passed to every tracker call.
     */
    private var planCode = ""
    private var sourceId = ""
    override fun onPartCreate(savedInstanceState: Bundle?) {
        super.onPartCreate(savedInstanceState)
        viewModel = getViewModel(SubscriptionPaywallViewModel::class.java)
        planCode = viewModel?.from ?: ""
        sourceId = viewModel?.traceId ?: ""
        // Views must exist before listeners and observers touch them. If hostActivity is null,
        // initViews returns early and the lateinit fields stay unset, so a non-null host is a
        // precondition here.
        initViews()
        bindClickListeners()
        observeViewModel()
    }

    /**
     * 初始化所有视图控件
     */
    private fun initViews() {
        val activity = hostActivity ?: return
        autoRenewalContainer = activity.findViewById(R.id.auto_renewal_container)
        checkbox = activity.findViewById(R.id.cb_auto_renewal)
        tvAutoRenewalTitle = activity.findViewById(R.id.tv_auto_renewal_title)
        // ClickableSpan only receives taps when the TextView uses a link movement method. The
        // transparent highlight hides the tint shown while the link is pressed.
        tvAutoRenewalTitle.movementMethod = LinkMovementMethod.getInstance()
        tvAutoRenewalTitle.highlightColor =
            ContextCompat.getColor(activity, android.R.color.transparent)
        tvAutoRenewalTitle.text = buildAgreementText()

        btnSubscribe = activity.findViewById(R.id.btnPrimary)
        btnClose = activity.findViewById(R.id.btnClose)
        // Deferred to the button's message queue, so the typeface is applied after the current
        // pass instead of immediately.
        btnSubscribe.post {
            btnSubscribe.typeface = FontManager.semiBoldTypeface
        }
    }

    /**
     * 绑定所有点击事件
     */
    private fun bindClickListeners() {
        btnClose.setOnClickListener {
            hostActivity?.finish()
        }

        btnSubscribe.setOnClickListener {
            subscribe()
        }

        hostActivity?.findViewById<View>(R.id.iv_contact_us)?.setOnClickListener {
            contactCustomerService()
        }
    }

    /**
     * 监听ViewModel所有数据变化，统一刷新UI与支付回调处理
     */
    private fun observeViewModel() {
        val vm = viewModel ?: return
        val activity = hostActivity ?: return

        // The five streams all feed updateSubscribeButton, which reads the current value of each
        // stream itself. The emitted value is ignored, and any change recomputes text, enabled
        // state and visibility together.
        vm.selectedPlanLiveData.observe(activity) { updateSubscribeButton() }
        vm.plansLoadingLiveData.observe(activity) { updateSubscribeButton() }
        vm.planTypeLiveData.observe(activity) { updateSubscribeButton() }
        vm.purchasingLiveData.observe(activity) { updateSubscribeButton() }
        vm.verifyingLiveData.observe(activity) { updateSubscribeButton() }

        vm.cnResultLiveData.observe(activity) {
            // Acts only when consumeCnResult returns a value; a null return ends the callback
            // without launching payment.
            val result = vm.consumeCnResult() ?: return@observe
            handleCnPayResult(result)
        }

        vm.verificationResultLiveData.observe(activity) {
            val verified = vm.consumeVerificationResult() ?: return@observe
            // Records the bind outcome with the verified flag. The other slots are fixed as null
            // or 0.
            SubscriptionTracker.trackBind(
                verified,
                null,
                0,
                planCode,
                null,
                sourceId
            )
            if (verified) {
                // Once this flag is set, subscribe ignores taps and updateSubscribeButton keeps
                // the button disabled.
                vm.setPurchaseSucceeded(true)
                MemberRefresher.refresh()
                hostActivity?.let {
                    AccioDPLToast.showText(
                        it,
                        it.getString(R.string.subscription_cn_upgrade_success)
                    )
                }
                hostActivity?.finish()
            } else {
                hostActivity?.let {
                    AccioDPLToast.showText(
                        it,
                        it.getString(R.string.subscription_cn_payment_not_confirmed)
                    )
                }
            }
        }
    }

    /**
     * 发起订阅，点击防抖以防止重复创建订阅
     */
    private fun subscribe() {
        // Guards run in this order: click throttle, missing view model or activity, a purchase in
        // flight or already succeeded, then the auto-renewal box left unchecked while its
        // container is visible.
        if (ClickThrottle.isThrottled(TAG)) return
        val vm = viewModel ?: return
        val activity = hostActivity ?: return
        if (vm.purchasingLiveData.value == true || vm.isPurchaseSucceeded()) return
        if (autoRenewalContainer.visibility == View.VISIBLE && !checkbox.isChecked) {
            AccioDPLToast.showText(activity, activity.getString(R.string.subscription_cn_auto_renewal_unchecked_tips))
            return
        }

        // Forbidden countries go to SubscriptionFacade.showSubscription before any plan check or
        // click tracking.
        if (vm.isForbiddenCountry) {
            SubscriptionFacade.showSubscription(activity, planCode, sourceId)
            return
        }
        // With no selected plan the tap ends silently, after the throttle has already counted it.
        val planModel = vm.selectedPlanLiveData.value ?: return
        SubscriptionTracker.trackClickSubscription(
            vm.getCurrentPlanType(),
            vm.planTypeLiveData.value,
            vm.cycleLiveData.value,
            sourceId,
            planCode,
            false,
            false
        )
        // The pre-order outcome arrives later through cnResultLiveData and is handled by
        // handleCnPayResult.
        vm.subscribePlan(planModel.planId, planModel.actionType, sourceId)
    }

    /**
     * 处理中国区预下单结果：拉起支付宝收银台
     */
    fun handleCnPayResult(result: SubscriptionCNResult) {
        val activity = hostActivity ?: return
        val productId = viewModel?.selectedPlanLiveData?.value?.productId
        // Each of the two invalid-result branches records a fail with the same reason, shows the
        // generic failure toast and clears the purchasing flag, so the user can tap again.
        if (!result.isAliPay) {
            SubscriptionTracker.trackLaunchBilling(
                "fail",
                productId,
                null,
                "invalid alipay result",
                0L,
                planCode,
                sourceId
            )
            AccioDPLToast.showText(activity, activity.getString(R.string.common_failed))
            viewModel?.setPurchasing(false)
            return
        }
        val schema = result.alipayJumpSchema
        if (schema.isNullOrEmpty()) {
            SubscriptionTracker.trackLaunchBilling(
                "fail",
                productId,
                null,
                "invalid alipay result",
                0L,
                planCode,
                sourceId
            )
            AccioDPLToast.showText(activity, activity.getString(R.string.common_failed))
            viewModel?.setPurchasing(false)
            return
        }
        try {
            // ActivityNotFoundException means no installed app handles the schema.
            // retryPendingPlan and the success event run only after the launch call returns.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(schema)))
            viewModel?.retryPendingPlan()
            SubscriptionTracker.trackLaunchBilling(
                "success",
                productId,
                null,
                null,
                0L,
                planCode,
                sourceId
            )
        } catch (e: ActivityNotFoundException) {
            DplLogger.logDebug(TAG, "launch alipay failed: ${e.message}")
            AccioDPLToast.showText(
                activity,
                activity.getString(R.string.subscription_cn_alipay_not_installed)
            )
            viewModel?.setPurchasing(false)
            SubscriptionTracker.trackLaunchBilling(
                "fail",
                productId,
                null,
                e.message,
                0L,
                planCode,
                sourceId
            )
        }
    }

    /**
     * 打开自动续费协议页面
     */
    fun openTermsPage() {
        RouteConfig.getInstance().getRouter()
            .jumpPage(hostActivity, TERMS_URL)
    }

    /**
     * 根据套餐数据与类型更新订阅按钮文字与可用状态
     */
    fun updateSubscribeButton() {
        val vm = viewModel ?: return
        // Worked cases: while purchasing, the button is visible but disabled. When not purchasing
        // and plans are still loading, hide is true and the button is GONE. With a selected plan,
        // a plan type set and no loading, the button is visible and is enabled unless the purchase
        // already succeeded.
        val isLoading = vm.purchasingLiveData.value == true
        val hide = vm.plansLoadingLiveData.value == true
                || vm.selectedPlanLiveData.value == null
                || !vm.hasPlanTypeSet()
        // Verifying takes priority over the plan's own buttonText. The switch-to-annually string
        // is used only when the plan has no text.
        val buttonText = when {
            vm.verifyingLiveData.value == true ->
                hostActivity?.getString(R.string.subscription_cn_confirming_payment)
            else -> vm.selectedPlanLiveData.value?.buttonText
                ?: hostActivity?.getString(R.string.subscription_switch_to_annually)
        }
        btnSubscribe.text = buttonText
        btnSubscribe.isEnabled = !isLoading && !vm.isPurchaseSucceeded()
        btnSubscribe.visibility = if (isLoading || !hide) View.VISIBLE else View.GONE
    }

    /**
     * 构建自动续费协议文字，高亮协议名与点击事件
     */
    fun buildAgreementText(): CharSequence {
        val activity = hostActivity ?: return ""
        val agreement = activity.getString(R.string.subscription_cn_auto_renewal_agreement)
        val fullText = activity.getString(R.string.subscription_cn_auto_renewal_agree_format, agreement)
        // The search is case-sensitive. If the formatted sentence does not contain the agreement
        // name, the plain text is returned without a link.
        val start = fullText.indexOf(agreement,0,false)
        if (start < 0) return fullText
        val end = start + agreement.length
        return SpannableStringBuilder(fullText).apply {
            // Both spans cover the range from start up to, but not including, end. For example, a
            // 6-character name found at index 3 is styled over indices 3 to 8.
            setSpan(spanClick, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(ContextCompat.getColor(activity, R.color.accio_accent_brand_color)), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * 协议文字点击回调
     */
    private fun onTermsClicked() {
        openTermsPage()
    }

    /**
     * 联系客户按钮点击
     */
    fun contactCustomerService() {
        launchCustomerServiceWebView()
        // The contact-us event is tracked only when a cycle value exists; the web view is launched
        // either way.
        viewModel?.cycleLiveData?.value?.let { cycle ->
            SubscriptionTracker.trackContactUs(
                cycle,
                sourceId
            )
        }
    }

    /**
     * 拼接并跳转到客服H5页面
     */
    private fun launchCustomerServiceWebView() {
        val activity = hostActivity ?: return
        // Users who are not logged in are sent to login and nothing else happens, so they must tap
        // again afterwards.
        if (!MemberInterface.getInstance().isLoggedIn()) {
            MemberInterface.getInstance().startLogin(activity)
            return
        }
        val mtopInstance = MtopClient.getMtopRuntime()
        val runtimeContext = SourcingBase.getInstance().runtimeContext
        // envMode 为 1 时使用预发域名
        val isPreEnvironment = mtopInstance != null && mtopInstance.envMode == 1
        val domain = if (runtimeContext.isAccioCnApp) "assistant-cn.example" else "assistant.example"
        val prefix = if (isPreEnvironment) "pre-www." else "www."
        val baseUrl = "https://$prefix$domain/alibot/open-v2"
        var url = "$baseUrl?language=${runtimeContext.currentLanguage}"
        val sessionId = MemberInterface.getInstance().getSessionId()
        if (!sessionId.isNullOrEmpty()) {
            url += "&sessionId=$sessionId"
        }
        try {
            // The whole URL is encoded so that it travels as a single url parameter of the router
            // deep link, and its own & separators stay inside it.
            val encodedUrl = URLEncoder.encode(url, "UTF-8")
            val encodedTitle = URLEncoder.encode(
                activity.getString(R.string.customer_service_title),
                "UTF-8"
            )
            RouteConfig.getInstance().getRouter().jumpPage(
                activity,
                "enalibaba://goToWebView?url=$encodedUrl&customTitle=$encodedTitle&disableMenu=true&showLoading=true"
            )
        } catch (e: Exception) {
        }
    }
}
