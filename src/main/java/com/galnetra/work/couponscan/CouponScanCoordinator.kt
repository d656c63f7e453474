/*
 * Turns a scanned QR value into a coupon page visit. handleScanResult filters and debounces the
 * value, picks a flow id, then launches a coroutine that resolves the image src against a coupon
 * config, taken from the cache or fetched off the main thread under a timeout. routeScanResult
 * branches on the resolution: a hit is routed through the login check, missing fields shows an
 * error toast, and other outcomes hand the raw value back through onNotCoupon. Each path past the
 * debounce records a tracking event carrying the flow id and the time elapsed since the scan. The
 * debounce map is the only state shared between calls and is guarded by lock.
 */
package com.galnetra.work.couponscan

import android.alibaba.member.base.MemberInterface
import android.app.Activity
import android.nirvana.core.bus.route.RouteConfig
import android.os.Bundle
import android.os.SystemClock
import com.galnetra.android.app.R
import unnamed.AccioDPLToast
import unnamed.CouponSrcConfig
import unnamed.CouponFlowTracker
import unnamed.CouponRepository
import unnamed.CouponSrcResolution
import unnamed.CouponUriBuilder
import unnamed.FlowIdHelper
import kotlinx.coroutines.SupervisorJob
import unnamed.UrlParser
import unnamed.UtTrackManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.LinkedHashMap

/**
 * Every collaborator is a constructor parameter, with defaults bound to the companion helpers, so
 * routing, login, toasts, clock and tracking can be replaced without touching the flow.
 */
class CouponScanCoordinator(
    private val repository: CouponRepository = CouponRepository(),
    private val cache: ConfigCache = ConfigCache(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    private val fetchDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val fetchTimeoutMs: Long = FETCH_TIMEOUT_MS,
    private val navigator: (Activity, String) -> Unit = { activity, uri -> jumpToPage(activity, uri) },
    private val isLoggedIn: () -> Boolean = { isMemberLoggedIn() },
    private val loginNavigator: (Activity, String) -> Unit = { activity, uri ->
        navigateToLogin(activity, uri)
    },
    private val toast: (Activity, String) -> Unit = { activity, message -> showToast(activity, message) },
    private val failureMessage: (Activity) -> String = { activity -> getUnknownErrorMessage(activity) },
    private val aliveCheck: (Activity) -> Boolean = { activity -> isActivityAlive(activity) },
    private val tracker: (String, Map<String, String?>) -> Unit = { event, params ->
        trackEventSafely(event, params)
    },
    private val clock: () -> Long = { elapsedRealtimeMs() }
) {
    private val tag = LOG_TAG
    // Maps the full raw URL to the clock time of its last accepted scan. Access is synchronized
    // because callers may invoke handleScanResult from any thread.
    private val lastEventTimes = LinkedHashMap<String, Long>()
    private val lock = Any()

    // Returns false only when the value is not a matching QR open-app URL or has no image src.
    // Otherwise it returns true, even for a debounced duplicate, and all routing happens later on
    // scope.
    fun handleScanResult(
        activity: Activity,
        rawValue: String?,
        qrUrlPrefixes: List<String>,
        onNotCoupon: CouponScanCallback?
    ): Boolean {
        if (!UrlParser.isQrOpenAppUrl(rawValue, qrUrlPrefixes)) return false
        // This only narrows rawValue to non-null; a null value ends like a rejected URL.
        val url = rawValue ?: return false
        val src = UrlParser.extractImageSrc(url) ?: return false
        val now = clock()

        // Repeated scans of the same value within the debounce window are ignored.
        val isDuplicate = synchronized(lock) {
            val lastTime = lastEventTimes[url]
            // The window is inclusive and measured from the last accepted scan, since duplicates
            // do not refresh the time. With a first scan at 1000, a repeat at 1400 (400 ≤ 500) is
            // ignored, while one at 1600 (600 > 500) is accepted.
            if (lastTime != null && (now - lastTime) <= DEBOUNCE_MS) {
                true
            } else {
                // Pruning runs on every accepted scan, so the map holds only URLs seen within the
                // last DEBOUNCE_MS, and this URL's stale entry is replaced.
                lastEventTimes.entries.removeAll { now - it.value > DEBOUNCE_MS }
                lastEventTimes[url] = now
                false
            }
        }

        if (isDuplicate) {
            return true
        }

        // Reusing a flow id carried in the URL keeps these events correlated with the flow that
        // produced the code.
        val flowId = FlowIdHelper.extractFlowId(url) ?: FlowIdHelper.generateFlowId()

        // now is captured before launching, so the reported durations include any config fetch.
        // With the default Main.immediate scope, navigation, toasts and callbacks run on the main
        // thread. SupervisorJob keeps one failing scan from cancelling the others.
        scope.launch {
            val cachedConfig = cache.getFreshConfig()

            if (cachedConfig != null) {
                routeScanResult(activity, src, url, flowId, now, cachedConfig, onNotCoupon)
                return@launch
            }

            // This async is a child of scope, not of the launched coroutine, so the timeout below
            // does not stop it. That is why it is cancelled explicitly when the fetch does not
            // finish in time.
            val configDeferred = scope.async(fetchDispatcher) { repository.fetch() }
            val fetchedConfig = withTimeoutOrNull(fetchTimeoutMs) { configDeferred.await() }

            // A missing config within the timeout is not shown as an error. The scan is treated as
            // not a coupon, and the raw value goes back to the caller.
            if (fetchedConfig == null) {
                configDeferred.cancel()
                handleConfigUnavailable(activity, src, url, flowId, now, "config_unavailable", onNotCoupon)
                return@launch
            }
            // Caching here lets later scans skip the fetch while the cache reports the config as
            // fresh.
            cache.setConfig(fetchedConfig)
            routeScanResult(activity, src, url, flowId, now, fetchedConfig, onNotCoupon)
        }

        return true
    }

    private fun routeScanResult(
        activity: Activity,
        src: String,
        rawValue: String,
        flowId: String,
        flowStartedAt: Long,
        config: CouponSrcConfig,
        onNotCoupon: CouponScanCallback?
    ) {
        // Hit and MissingFields are handled directly. Every other result is reported as not a
        // coupon, with its reason string.
        when (val resolveResult = CouponConfigParser.resolveFromConfig(config, src)) {
            is CouponSrcResolveResult.Hit -> {
                routeResolvedCoupon(activity, resolveResult.unwrap(), flowId, flowStartedAt)
            }
            CouponSrcResolveResult.MissingFields -> {
                // Missing fields counts as a broken config, so the user sees an error toast
                // instead of the value being passed to onNotCoupon.
                handleConfigFailure(activity, src, flowId, flowStartedAt, "missing_fields")
            }
            else -> {
                val reason = resolveResult.toReason()
                trackEvent(
                    ROUTE_FAIL_EVENT,
                    CouponFlowTracker.buildResultParams(
                        flowId,
                        src,
                        "in_app_scan",
                        "route",
                        "not_coupon",
                        reason,
                        elapsedSince(flowStartedAt)
                    )
                )
                // If the activity is gone, the raw value is dropped, but the event is still
                // recorded.
                if (aliveCheck(activity)) {
                    onNotCoupon?.onNotCoupon(rawValue)
                }
            }
        }
    }

    private fun routeResolvedCoupon(
        activity: Activity,
        resolution: CouponSrcResolution,
        flowId: String,
        flowStartedAt: Long
    ) {
        // The activity can finish while the config is being fetched, so it is checked again before
        // any navigation.
        if (!aliveCheck(activity)) {
            trackEvent(
                ROUTE_FAIL_EVENT,
                CouponFlowTracker.buildResultParams(
                    flowId,
                    resolution.sourceSrc,
                    "in_app_scan",
                    "route",
                    "config_failed",
                    "activity_unavailable",
                    elapsedSince(flowStartedAt)
                )
            )
            return
        }
        val uri = CouponUriBuilder.buildUri(resolution, flowId)
        // One try covers the login check and both navigators. Any Exception records router_failed,
        // shows a toast and returns, so no success or login event is tracked.
        val isLoggedIn = try {
            val logged = isLoggedIn()
            if (logged) {
                navigator(activity, uri)
            } else {
                loginNavigator(activity, uri)
            }
            logged
        } catch (_: Exception) {
            trackEvent(
                ROUTE_FAIL_EVENT,
                CouponFlowTracker.buildResultParams(
                    flowId,
                    resolution.sourceSrc,
                    "in_app_scan",
                    "route",
                    "config_failed",
                    "router_failed",
                    elapsedSince(flowStartedAt)
                )
            )
            if (aliveCheck(activity)) {
                toast.invoke(activity, failureMessage.invoke(activity))
            }
            return
        }

        // A logged-out user is sent to login with the coupon uri as its target. That case records
        // the login-required event rather than a routing success.
        if (isLoggedIn) {
            trackEvent(
                ROUTE_SUCC_EVENT,
                CouponFlowTracker.buildRouteHitParams(
                    flowId,
                    resolution.sourceSrc,
                    resolution.coupon,
                    resolution.productId,
                    "in_app_scan",
                    elapsedSince(flowStartedAt)
                )
            )
        } else {
            trackEvent(
                LOGIN_REQUIRED_EVENT,
                CouponFlowTracker.buildRequiredParams(
                    flowId,
                    resolution.sourceSrc,
                    resolution.coupon,
                    resolution.productId,
                    "in_app_scan",
                    elapsedSince(flowStartedAt)
                )
            )
        }
    }

    // Used when the config exists but the hit lacks required fields. It reports at the config
    // stage and ends with a toast.
    private fun handleConfigFailure(
        activity: Activity,
        src: String,
        flowId: String,
        flowStartedAt: Long,
        reason: String
    ) {
        trackEvent(
            ROUTE_FAIL_EVENT,
            CouponFlowTracker.buildResultParams(
                flowId,
                src,
                "in_app_scan",
                "config",
                "config_failed",
                reason,
                elapsedSince(flowStartedAt)
            )
        )
        if (aliveCheck(activity)) {
            toast.invoke(activity, failureMessage.invoke(activity))
        }
    }

    // Same tracking as handleConfigFailure, but it ends by returning the raw value through
    // onNotCoupon instead of showing a toast.
    private fun handleConfigUnavailable(
        activity: Activity,
        src: String,
        rawValue: String,
        flowId: String,
        flowStartedAt: Long,
        reason: String,
        onNotCoupon: CouponScanCallback?
    ) {
        trackEvent(
            ROUTE_FAIL_EVENT,
            CouponFlowTracker.buildResultParams(
                flowId,
                src,
                "in_app_scan",
                "config",
                "config_failed",
                reason,
                elapsedSince(flowStartedAt)
            )
        )
        if (aliveCheck(activity)) {
            onNotCoupon?.onNotCoupon(rawValue)
        }
    }

    // Catching Throwable means a failing injected tracker can never interrupt routing or
    // callbacks.
    private fun trackEvent(event: String, params: Map<String, String?>) {
        try {
            tracker(event, params)
        } catch (_: Throwable) {
            // Tracking failures are ignored.
        }
    }

    // The Hit and MissingFields arms keep the when exhaustive, even though routeScanResult handles
    // those cases before calling this.
    private fun CouponSrcResolveResult.toReason(): String {
        return when (this) {
            CouponSrcResolveResult.Invalid -> "invalid_config"
            CouponSrcResolveResult.Unknown -> "unknown_src"
            CouponSrcResolveResult.NotCoupon -> "not_coupon"
            CouponSrcResolveResult.MissingFields -> "missing_fields"
            is CouponSrcResolveResult.Hit -> "hit"
        }
    }

    private fun elapsedSince(startedAtMs: Long): Long {
        // Clamping keeps durations non-negative if an injected clock goes backwards. A start at
        // 2000 read at 1900 reports 0.
        return (clock() - startedAtMs).coerceAtLeast(0)
    }

    // After this, the next scan refetches the config and no URL is treated as a recent duplicate.
    fun clearCache() {
        cache.clear()
        synchronized(lock) {
            lastEventTimes.clear()
        }
    }

    companion object {
        const val LOG_TAG = "AccioWork-CouponScan"
        const val ROUTE_SUCC_EVENT = ":::accio_couponscan.route_succ"
        const val ROUTE_FAIL_EVENT = ":::accio_couponscan.route_fail"
        const val LOGIN_REQUIRED_EVENT = ":::accio_couponscan.login_required"
        const val DEBOUNCE_MS = 500L
        const val FETCH_TIMEOUT_MS = 10_000L
        private const val SCENE_SUBSCRIPTION_COUPON_SCAN = "subscriptionCouponScan"
        /**
         * Passed to startLoginForResult together with the coupon uri and the scene bundle.
         */
        private const val LOGIN_REQUEST_CODE = 10826

        private fun jumpToPage(activity: Activity, uri: String) {
            RouteConfig.getInstance().getRouter().jumpPage(activity, uri)
        }

        private fun navigateToLogin(activity: Activity, uri: String) {
            val bundle = Bundle()
            bundle.putString("scene", SCENE_SUBSCRIPTION_COUPON_SCAN)
            MemberInterface.getInstance().startLoginForResult(activity, uri, bundle, LOGIN_REQUEST_CODE)
        }

        private fun isMemberLoggedIn(): Boolean {
            return MemberInterface.getInstance().isLoggedIn()
        }

        private fun showToast(activity: Activity, message: String) {
            AccioDPLToast.showText(activity, message)
        }

        private fun getUnknownErrorMessage(activity: Activity): String {
            return activity.getString(R.string.work_error_unknown)
        }

        private fun isActivityAlive(activity: Activity): Boolean {
            // An activity counts as alive only while it is neither finishing nor destroyed.
            return !activity.isFinishing && !activity.isDestroyed
        }

        @Suppress("UNCHECKED_CAST")
        private fun trackEventSafely(event: String, params: Map<String, String?>) {
            runCatching {
                // Generic casts are unchecked at runtime, so null values pass through unchanged.
                // Any failure of trackCustom is swallowed by runCatching.
                UtTrackManager.trackCustom(event, params as Map<String, String>)
            }
        }

        /**
         * elapsedRealtime counts from boot and ignores wall-clock changes, so debounce windows and
         * durations do not jump when the user changes the time.
         */
        private fun elapsedRealtimeMs(): Long {
            return SystemClock.elapsedRealtime()
        }
    }
}
