/*
 * Shows a subscription coupon screen opened through the "subscribeCoupon" route and lets the user
 * redeem it. initView reads the coupon, product and attribution values from the launch URI into
 * fields, shows the normalized code and records an exposure event. The redeem button then takes
 * one of two paths. A signed-in user gets billing started, with a RedeemCallback that reports
 * cancel, failure or success through trackRedeem. Anyone else is sent to login with this screen's
 * URI as the next URL. One pageId ties the exposure, click and billing events together, and a
 * per-tap attempt id ties each click to its result event.
 */
package android.alibaba.member.activity

import android.alibaba.member.base.MemberInterface
import android.alibaba.member.subscription.facade.SubscriptionEntryHelper
import android.alibaba.support.analytics.PageTrackInfo
import android.alibaba.support.base.activity.ParentSecondaryActivity
import android.graphics.Paint
import android.nirvana.core.bus.route.RouteConfig
import android.nirvana.core.bus.route.annotation.RouteScheme
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.galnetra.android.app.R

import unnamed.AccioDPLToast
import unnamed.CouponTagBuilder
import unnamed.SubscriptionTracker
import unnamed.UtTrackManager

@RouteScheme(scheme_host = ["subscribeCoupon"])
class SubscriptionCouponActivity : ParentSecondaryActivity() {
    /**
     * Set only from the "id" query parameter, so it stays null when that parameter is missing; the
     * redeem path checks it with hasValue before billing.
     */
    private var productId: String? = null
    /**
     * Holds the normalized code only; when normalizeCode returns null, neither this field nor the
     * code label is set.
     */
    private var coupon: String? = null
    private var sourceSrc: String? = null
    private var canonicalSrc: String? = null
    private var entryType: String? = null
    /**
     * A flowId parameter is kept only when matchesFlowId accepts it, otherwise this stays null.
     */
    private var flowId: String? = null

    /**
     * The exit slides down, mirroring the slide-in-up set in onCreate.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.pw_slide_out_down)
    }

    fun initView() {
        val view = findViewById<View>(android.R.id.content)
        // On API 35 and above, the content root gets the surface color and is padded by the system
        // bar top inset and the navigation bar bottom inset. The insets are returned unconsumed,
        // so child views still receive them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            view.setBackgroundColor(getColor(R.color.accio_surface_1))
            ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
                val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                val top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
                view.setPadding(0, top, 0, bottom)
                insets
            }
        }

        // Without launch data every field stays null, and the tags below are built from nulls.
        intent?.data?.let { uri ->
            uri.getQueryParameter("id")?.let {
                productId = it
            }
            val normalized = CouponTagBuilder.normalizeCode(uri.getQueryParameter("coupon"))
            if (normalized != null) {
                findViewById<TextView>(R.id.tvCode).text = normalized
                coupon = normalized
            }
            sourceSrc = uri.getQueryParameter("src")
            canonicalSrc = uri.getQueryParameter("canonicalSrc")
            entryType = uri.getQueryParameter("entryType")
            uri.getQueryParameter("flowId")?.let {
                if (with(CouponTagBuilder) { it.matchesFlowId() }) {
                    flowId = it
                }
            }
        }

        findViewById<View>(R.id.btnClose).setOnClickListener { finish() }
        // These tags are built once from the values parsed above. They are reused for the exposure
        // event, the signed-out click event and the billing launch.
        val tags = CouponTagBuilder.build(coupon, sourceSrc, canonicalSrc, entryType, flowId)
        // A new id is made on each initView call and shared by every event from this screen
        // instance.
        val pageId = java.util.UUID.randomUUID().toString()
        // Tracking runs inside runCatching, so an exception thrown while tracking cannot stop the
        // screen setup.
        runCatching {
            SubscriptionTracker.trackCouponExp(tags, pageId)
        }

        findViewById<View>(R.id.btn_redeem).setOnClickListener {
            if (MemberInterface.getInstance().isLoggedIn()) {
                // A fresh id per tap links this click's tags to the later cancel, fail or success
                // event.
                val clickAttemptId = java.util.UUID.randomUUID().toString()
                if (!CouponTagBuilder.hasValue(productId)) {
                    AccioDPLToast.showText(this, getString(R.string.aliuser_sever_error))
                    trackRedeem(":::accio_coupon.redeem_fail", "fail", "product_id_empty", clickAttemptId)
                    return@setOnClickListener
                }
                val redeemTags = CouponTagBuilder.buildWithAttempt(
                    coupon,
                    sourceSrc,
                    canonicalSrc,
                    entryType,
                    flowId,
                    clickAttemptId
                )
                runCatching {
                    SubscriptionTracker.trackClickCoupon(
                        "",
                        productId,
                        redeemTags,
                        pageId
                    )
                }
                // The productId!! assertion relies on hasValue having returned false for null
                // above. The callback carries the same attempt id as the click tags.
                SubscriptionEntryHelper.launchBilling(
                    this,
                    productId!!,
                    null,
                    tags,
                    true,
                    pageId,
                    RedeemCallback(this, clickAttemptId)
                )
            } else {
                runCatching {
                    SubscriptionTracker.trackClickCoupon(
                        "",
                        productId,
                        tags,
                        pageId
                    )
                }
                // The login request carries the scene name and the full launch URI as the next
                // URL, with request code 10827.
                val bundle = Bundle()
                bundle.putString("scene", "subscriptionCoupon")
                val nextUrl = intent?.data?.toString()
                MemberInterface.getInstance().startLoginForResult(
                    this,
                    nextUrl,
                    bundle,
                    10827
                )
            }
        }

        findViewById<TextView>(R.id.tv_terms).apply { paintFlags = Paint.UNDERLINE_TEXT_FLAG }.setOnClickListener {
            RouteConfig.getInstance().getRouter().jumpPage(this, "https://cdn.contract.example/terms/c_end_product_protocol/20250821115016865/20250821115016865.html?lng=en")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The enter animation is set before the layout is inflated, and initView must run after
        // setContentView because it looks up views by id.
        overridePendingTransition(R.anim.pw_slide_in_up, R.anim.pw_slide_out_down)
        setContentView(R.layout.activity_subscription_coupon)
        initView()
    }

    override fun getPageInfo(): PageTrackInfo? {
        return PageTrackInfo("subscribeCoupon")
    }

    companion object {
        const val TAG = "SubscriptionCouponActivity"
    }

    /**
     * Maps each billing outcome to an event id and status. Only success also closes the screen.
     */
    private inner class RedeemCallback(
        private val activity: SubscriptionCouponActivity,
        private val attemptId: String
    ) : MemberInterface.SubscriptionResultCallback {
        override fun onSubscriptionCancel() {
            activity.trackRedeem(":::accio_coupon.redeem_cancel", "cancel", null, attemptId)
        }

        override fun onSubscriptionFailed(error: String?) {
            activity.trackRedeem(":::accio_coupon.redeem_fail", "fail", error, attemptId)
        }

        override fun onSubscriptionSuccess() {
            activity.trackRedeem(":::accio_coupon.redeem_success", "success", null, attemptId)
            activity.finish()
        }
    }

    /**
     * Combines the current field values with the given status and reason. Any exception from
     * building or sending the params is swallowed by runCatching.
     */
    private fun trackRedeem(eventId: String, status: String, reason: String?, attemptId: String) {
        runCatching {
            val params = CouponTagBuilder.toEventParams(
                flowId = flowId,
                attemptId = attemptId,
                sourceSrc = sourceSrc,
                canonicalSrc = canonicalSrc,
                entryType = entryType,
                couponCode = coupon,
                productId = productId,
                result = status,
                reason = reason
            )
            UtTrackManager.trackCustom(eventId, params)
        }
    }
}
