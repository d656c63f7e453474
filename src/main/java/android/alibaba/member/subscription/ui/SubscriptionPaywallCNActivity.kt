/*
 * Shows the paywall for the iapPayCN route scheme. It sets up the screen like the iapPay one but
 * creates no billing client, passes no price calculator, and uses SubscriptionCNActionPart for
 * actions. It also observes the purchasing state to show or hide a loading dialog and resets the
 * view model on finish. Verification follows the foreground: it starts on each resume and its
 * retries are cancelled on each pause. A cancel is reported on destroy only when the screen is
 * really closing without a successful purchase.
 */
package android.alibaba.member.subscription.ui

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
import unnamed.SubscriptionCNActionPart
import unnamed.SubscriptionPaywallViewModel
import unnamed.SubscriptionPlanPart
import unnamed.SubscriptionTitleBinder
import unnamed.SubscriptionTracker
import unnamed.ThemeUtils

@RouteScheme(before = [PaywallRouteInterceptor::class], scheme_host = ["iapPayCN"])
class SubscriptionPaywallCNActivity : AliBasePartActivity() {

    /**
     * Created lazily. The same instance survives configuration changes, which the onDestroy check
     * depends on.
     */
    private val viewModel by lazy { ViewModelProvider(this).get(SubscriptionPaywallViewModel::class.java) }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // The layout must be in place before renderImmersionState looks up fl_paywall_content.
        setContentView(R.layout.activity_subscription_paywall_cn)
        renderImmersionState()
        initViewModel()
        // 入场动画：从底部滑入
        overridePendingTransition(R.anim.pw_slide_in_up, R.anim.pw_slide_out_down)
    }

    override fun finish() {
        // Clears view model state before the activity finishes, whenever the screen is closed
        // through finish.
        viewModel.reset()
        super.finish()
        // 退场动画：从当前位置滑出到底部
        overridePendingTransition(0, R.anim.pw_slide_out_down)
    }

    /**
     * The action slot holds SubscriptionCNActionPart, while the other paywall uses PlanActionPart
     * here.
     */
    override fun assembleParts(): MutableList<BasePart> {
        return CollectionUtils2.mutableListOf(
            SubscriptionTitleBinder(),
            PaywallPart(),
            CyclePart(),
            SubscriptionPlanPart(),
            SubscriptionCNActionPart()
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // A rotation recreates the activity while the view model survives, so no cancel is
        // reported then. Only a real close without a successful purchase calls notifyCancel.
        if (!isChangingConfigurations && !viewModel.isPurchaseSucceeded()) {
            DplLogger.logVerbose(
                "SubscriptionPaywallCN",
                "Activity destroyed without success, notifying cancel"
            )
            MemberRefresher.notifyCancel()
        }
    }

    private fun initViewModel() {
        val uri = intent.data
        val from = uri?.getQueryParameter("src") ?: "unknown"
        // Defaults match the other paywall: "unknown" for a missing src, a random UUID for a
        // missing traceId, and false unless upgradeAnnually equals "true" in any case.
        val traceId = uri?.getQueryParameter("traceId") ?: UUID.randomUUID().toString()
        val discountCode = uri?.getQueryParameter("discountCode")
        val upgradeAnnually = uri?.getQueryParameter("upgradeAnnually")?.toBoolean() ?: false

        // No price calculator is passed, unlike the iapPay screen, which passes a helper backed by
        // its billing client.
        viewModel.initRepository(
            context = this,
            priceCalculator = null,
            from = from,
            traceId = traceId,
            discountCode = discountCode,
            upgradeAnnually = upgradeAnnually
        )

        viewModel.loadPlans()

        // 观察 purchasingLiveData 控制购买中的加载对话框
        viewModel.purchasingLiveData.observe(this) { isPurchasing ->
            if (isPurchasing) {
                // Each true value shows the loading dialog and each false value dismisses it. The
                // observer follows this activity's lifecycle, so it stops after destroy.
                showDialogLoading(false)
            } else {
                dismissDialogLoading()
            }
        }

        DplLogger.logVerbose(
            "SubscriptionPaywallCN",
            "Track: Paywall expose - from=$from, traceId=$traceId, discountCode=$discountCode, upgradeAnnually=$upgradeAnnually"
        )
        SubscriptionTracker.trackPaywallExpose(from, traceId)
    }

    private fun renderImmersionState() {
        val contentView = findViewById<View>(android.R.id.content)
        val contentContainer = findViewById<View>(R.id.fl_paywall_content)

        ViewCompat.setOnApplyWindowInsetsListener(contentView) { _, windowInsets ->
            val statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val navigationBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // Pads the content by the status-bar top inset and the navigation-bar bottom inset.
            // The insets are returned so child views still receive them.
            contentContainer.setPadding(0, statusBarInsets.top, 0, navigationBarInsets.bottom)
            windowInsets
        }

        ImmersionBar.with(this).apply {
            fitsSystemWindows(false)
            statusBarColor(R.color.accio_surface_1)
            statusBarDarkFont(!ThemeUtils.isDarkMode())
            init()
        }
    }

    override fun onPause() {
        // Retries are cancelled before super.onPause, so none keep running while the screen is in
        // the background.
        viewModel.cancelRetry()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Called after super.onResume on every resume, so verification restarts each time the
        // screen returns to the foreground, not only on first launch.
        viewModel.startVerification()
    }
}
