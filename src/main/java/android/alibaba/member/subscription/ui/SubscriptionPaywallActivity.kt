/*
 * Hosts the paywall screen reached through the iapPay route scheme, after PaywallRouteInterceptor
 * has run. On creation it sets the layout, pads the content for the system bars and styles the
 * status bar. It then reads the launch URI's query parameters to build a billing client and price
 * helper, configures the view model, starts plan loading and records an exposure event. On destroy
 * it releases the billing client and reports a cancel to MemberRefresher unless the view model
 * recorded a successful purchase.
 */
package android.alibaba.member.subscription.ui

import android.alibaba.member.subscription.billing.SubscriptionBillingClient
import android.alibaba.member.subscription.price.DefaultPlanPriceReplaceHelper
import android.nirvana.core.bus.route.annotation.RouteScheme
import android.os.Bundle
import android.view.View

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider

import com.galnetra.android.app.R
import com.galnetra.android.part.AliBasePartActivity
import com.alibaba.intl.android.material.bar.ImmersionBar

import java.util.UUID

import unnamed.BasePart
import unnamed.CollectionUtils2
import unnamed.CyclePart
import unnamed.DplLogger
import unnamed.MemberRefresher
import unnamed.PaywallPart
import unnamed.PaywallRouteInterceptor
import unnamed.PlanActionPart
import unnamed.SubscriptionPaywallViewModel
import unnamed.SubscriptionPlanPart
import unnamed.SubscriptionTitleBinder
import unnamed.SubscriptionTracker
import unnamed.ThemeUtils

@RouteScheme(before = [PaywallRouteInterceptor::class], scheme_host = ["iapPay"])
class SubscriptionPaywallActivity : AliBasePartActivity() {

    /**
     * Created on first use. ViewModelProvider(this) returns the same instance to this activity
     * across configuration changes.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(SubscriptionPaywallViewModel::class.java) }

    /**
     * Owned by this activity: it is created in initViewModel, and released and cleared in
     * onDestroy.
     */
    private var billingClient: SubscriptionBillingClient? = null

    override fun onCreateView(savedInstanceState: Bundle?) {
        // The layout must be set before renderImmersionState looks up fl_paywall_content, or that
        // lookup finds no container.
        setContentView(R.layout.activity_subscription_paywall)
        renderImmersionState()
        initViewModel()
        // 入场动画：从底部滑入
        overridePendingTransition(R.anim.pw_slide_in_up, R.anim.pw_slide_out_down)
    }

    /**
     * The transition is set after super.finish. A 0 enter animation leaves the screen below still
     * while this one slides down.
     */
    override fun finish() {
        super.finish()
        // 退场动画：从当前位置滑出到底部
        overridePendingTransition(0, R.anim.pw_slide_out_down)
    }

    override fun assembleParts(): MutableList<BasePart>? {
        // The same parts as the iapPay-CN screen, except that this screen uses PlanActionPart in
        // the last slot.
        return CollectionUtils2.mutableListOf(
            SubscriptionTitleBinder(),
            PaywallPart(),
            CyclePart(),
            SubscriptionPlanPart(),
            PlanActionPart()
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        billingClient?.release()
        billingClient = null
        // Runs on every destroy of this screen, so any destroy without a recorded successful
        // purchase is reported as a cancel.
        if (!viewModel.isPurchaseSucceeded()) {
            DplLogger.logVerbose("SubscriptionPaywall", "Activity destroyed without success, notifying cancel")
            MemberRefresher.notifyCancel()
        }
    }

    private fun initViewModel() {
        val uri = intent.data
        // A missing URI or src gives "unknown", and a missing traceId gets a fresh random UUID.
        // toBoolean is true only for "true" in any case, so "TRUE" gives true and "yes" or "1"
        // give false.
        val from = uri?.getQueryParameter("src") ?: "unknown"
        val traceId = uri?.getQueryParameter("traceId") ?: UUID.randomUUID().toString()
        val discountCode = uri?.getQueryParameter("discountCode")
        val upgradeAnnually = uri?.getQueryParameter("upgradeAnnually")?.toBoolean() ?: false

        // The same from and traceId go to the billing client, the view model and the tracker, so
        // all of them report under one id.
        billingClient = SubscriptionBillingClient(from, traceId)
        // The !! cannot fail here because the client was assigned on the line before.
        val planHelper = DefaultPlanPriceReplaceHelper(billingClient!!)

        // The repository is configured before loadPlans runs below, so loading sees this price
        // helper and these parameters.
        viewModel.initRepository(
            context = this,
            priceCalculator = planHelper,
            from = from,
            traceId = traceId,
            discountCode = discountCode,
            upgradeAnnually = upgradeAnnually
        )
        // 页面初始化时立即开始加载数据
        viewModel.loadPlans()

        // Track paywall exposure
        DplLogger.logVerbose("SubscriptionPaywall", "Track: Paywall expose - from=$from, traceId=$traceId, discountCode=$discountCode, upgradeAnnually=$upgradeAnnually")
        SubscriptionTracker.trackPaywallExpose(from, traceId)
    }

    private fun renderImmersionState() {
        val contentView = findViewById<View>(android.R.id.content)
        val contentContainer = findViewById<View>(R.id.fl_paywall_content)

        ViewCompat.setOnApplyWindowInsetsListener(contentView) { _, windowInsets ->
            val statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val navigationBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // Top padding comes from the system-bar insets and bottom padding from the
            // navigation-bar insets. For example, a 24px status bar and a 48px navigation bar give
            // padding (0, 24, 0, 48). The insets are returned unconsumed, so child views still
            // receive them.
            contentContainer.setPadding(0, statusBarInsets.top, 0, navigationBarInsets.bottom)
            windowInsets
        }

        ImmersionBar.with(this).apply {
            // With fitting turned off, the space for the bars comes only from the insets listener
            // above. Dark status-bar icons are used only outside dark mode.
            fitsSystemWindows(false)
            statusBarColor(R.color.accio_surface_1)
            statusBarDarkFont(!ThemeUtils.isDarkMode())
            init()
        }
    }
}
