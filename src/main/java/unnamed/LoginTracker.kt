/*
 * Gathers login tracking parameters from intent extras or saved state. It feeds them to diagnostic
 * attempts, to a one-time page exposure and to per-control view tracking. The constructor prefers
 * restoredState over extras, and saveState writes the same keys back, so a recreated tracker keeps
 * its scene data and exposure flag. Companion helpers map error codes and throwables to category
 * strings for finishing attempts. They also locate the tracker owned by the login activity, so
 * fragments can fill parameters or bind control tracking without holding it.
 */
package unnamed

import android.alibaba.track.base.BusinessTrackInterface
import android.alibaba.track.base.UTBaseContext
import android.alibaba.track.base.model.TrackMap
import android.alibaba.track.base.model.TrackPageInfo
import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.galnetra.android.app.R
import com.ali.user.mobile.icbu.login.diagnostic.LoginDiagnosticReporter
import com.ali.user.mobile.icbu.login.diagnostic.LoginDiagnosticReporter.Attempt
import com.ali.user.mobile.icbu.login.diagnostic.LoginTrackingHelper
import com.ali.user.mobile.icbu.login.ui.AliUserLoginActivity
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.intl.android.mtop.MtopException
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONException

class LoginTracker(extras: Bundle?, restoredState: Bundle?) {

    companion object {
        const val TRACKING_NAME = "accio_login_business_tracking"

        /**
         * The checks run in order, so a code containing both "timeout" and "cancel" is classed as
         * timeout. Words are matched case-insensitively, and the listed codes must match exactly.
         * A null or unmatched code becomes "system".
         */
        @JvmStatic
        fun classifyCode(code: String?): String {
            return when {
                code?.contains("timeout", ignoreCase = true) == true || code == "600015" -> "timeout"
                code?.contains("cancel", ignoreCase = true) == true ||
                    code in setOf("700000", "700010", "700011", "700001") -> "cancelled"

                code?.contains("network", ignoreCase = true) == true || code == "600008" -> "network"
                code == "umeng_invalid_result" -> "invalid_response"
                code == "umeng_sdk_exception" -> "exception"
                else -> "system"
            }
        }

        /**
         * Finishes as login_complete for carrier-login attempts and as number_fetch otherwise. The
         * type "cancelled" maps to cancelled, "region" to blocked and anything else to failed. A
         * null code is reported as "unknown".
         */
        @JvmStatic
        fun finishWithError(attempt: Attempt?, code: String?, type: String, stage: String) {
            LoginDiagnosticReporter.setErrorStage(attempt, stage)
            LoginDiagnosticReporter.finish(
                attempt,
                if (LoginDiagnosticReporter.isCarrierLogin(attempt)) "login_complete" else "number_fetch",
                when (type) {
                    "cancelled" -> "cancelled"
                    "region" -> "blocked"
                    else -> "failed"
                },
                code ?: "unknown",
                type,
                null,
                null,
            )
        }

        /**
         * Returns null for a null activity or any activity other than the login activity.
         */
        @JvmStatic
        fun findTracker(activity: Activity?): LoginTracker? {
            return (activity as? AliUserLoginActivity)?.businessTracker
        }

        @JvmStatic
        fun fillParameters(activity: Activity?, parameters: MutableMap<String, String>) {
            // The return inside the elvis leaves parameters unchanged when no tracker is found.
            parameters.putAll(findTracker(activity)?.params ?: return)
        }

        @JvmStatic
        fun bindControlTracking(owner: Fragment, view: View?, control: String, method: String) {
            // Does nothing when the view is null, the activity has no tracker, or the fragment
            // supplies no page info.
            view ?: return
            val tracker = findTracker(owner.activity) ?: return
            val pageInfo = (owner as? UTBaseContext)?.pageInfo ?: return
            val params = tracker.buildTrackMap(method)
            LoginTrackingHelper.runSafely { bindTrackingTag(view, pageInfo, control, params, method) }
        }

        @JvmStatic
        fun resetViewExposure(view: View) {
            LoginTrackingHelper.runSafely { resetViewTracking(view) }
        }

        /**
         * Lower-cases with Locale.ROOT so the result does not depend on the device locale; for
         * example, "CMCC" becomes "cmcc". Null or any other value becomes "unknown".
         */
        private fun validateCarrier(value: String?): String {
            return value?.lowercase(Locale.ROOT)?.takeIf { it in setOf("cmcc", "cucc", "ctcc") } ?: "unknown"
        }

        /**
         * Type checks run before text checks. describeError returns fixed strings for the
         * non-MtopException types, so the text checks can only match an MtopException whose error
         * code contains "timeout" or "network". The CancellationException imported here is the
         * same class that coroutine cancellation uses on the JVM.
         */
        fun classifyError(error: Throwable): String {
            return when {
                error is CancellationException -> "cancelled"
                error is SocketTimeoutException || describeError(error)
                    .contains("timeout", ignoreCase = true)
                -> "timeout"

                error is IOException || describeError(error)
                    .contains("network", ignoreCase = true)
                -> "network"

                error is MtopException -> if (error.errorStatusCode != 0) "business" else "system"
                error is JSONException || error is com.alibaba.fastjson.JSONException -> "invalid_response"
                else -> "exception"
            }
        }

        /**
         * SocketTimeoutException must come before IOException because it is a subclass. For an
         * MtopException, a non-blank errorCode wins, then a nonzero status code as text (500 gives
         * "500"), then "mtop_error".
         */
        fun describeError(error: Throwable): String {
            return when (error) {
                is MtopException -> error.errorCode?.takeIf { it.isNotBlank() } ?: error.errorStatusCode
                    .takeIf { it != 0 }
                    ?.toString()
                    ?: "mtop_error"
                is SocketTimeoutException -> "request_timeout"
                is IOException -> "network_error"
                is CancellationException -> "request_cancelled"
                else -> "login_exception"
            }
        }

        // Prefers the sign-in target arguments over the top-level extras; blank values count as missing.
        private fun readExtraString(extras: Bundle?, key: String): String? {
            val targetArgs = extras?.getBundle("_name_sign_in_target_args")
            return targetArgs?.getString(key)?.takeIf { it.isNotBlank() }
                ?: extras?.getString(key)?.takeIf { it.isNotBlank() }
        }

        private fun bindTrackingTag(
            view: View,
            pageInfo: TrackPageInfo,
            eventId: String,
            params: TrackMap,
            loginMethod: String,
        ) {
            // The sendViewExposure call runs only when the page:control:method tag differs from the one stored on
            // the view. Rebinding the same control therefore skips it.
            val trackerInterface = BusinessTrackInterface.getInstance()
            trackerInterface.bindViewTrackConfig(view, pageInfo, eventId, "", params)
            val tag = "${pageInfo.pageName}:$eventId:$loginMethod"
            if (view.getTag(R.id.accio_login_tracking_binding) != tag) {
                trackerInterface.sendViewExposure(view)
                view.setTag(R.id.accio_login_tracking_binding, tag)
            }
        }

        private fun resetViewTracking(view: View) {
            BusinessTrackInterface.getInstance().trackTaggedViewWithFlag(view, true)
        }
    }

    /**
     * Parameters shared by every report. It always holds "scene", plus launchUserType or
     * query_content for particular scenes, and saveState stores it as the "source" bundle.
     */
    private val params = HashMap<String, String>()
    private val fromPage: String?
    private val region: String
    /**
     * Restored from saved state so that a recreated screen does not report page exposure again.
     */
    private var pageExposed: Boolean

    init {
        // A missing saved value falls back to the "from" extra; getBoolean on the next line
        // defaults to false when the key is absent.
        fromPage = restoredState?.getString("fromPage") ?: readExtraString(extras, "from")
        pageExposed = restoredState?.getBoolean("pageExposed") ?: false
        region = if (SourcingBase.getInstance().runtimeContext.isAccioCnApp) "cn" else "overseas"
        // On restore, the "source" bundle holds the saved params. It has no nested target-args
        // bundle, so readExtraString reads its top-level values.
        val sourceExtras = restoredState?.getBundle("source") ?: extras
        val scene = readExtraString(sourceExtras, "scene") ?: "unknown"
        params["scene"] = scene
        // launchUserType is kept only for firstLaunch, and only when it is "new" or "returning";
        // other values are dropped.
        if (params["scene"] == "firstLaunch") {
            readExtraString(sourceExtras, "launchUserType")
                ?.takeIf { it == "new" || it == "returning" }
                ?.let { params["launchUserType"] = it }
        }
        if (params["scene"] == "work_home_example_prompt") {
            readExtraString(sourceExtras, "query_content")?.let { params["query_content"] = it }
        }
    }

    /**
     * Writes exactly the keys the constructor reads back; fromPage may be null.
     */
    fun saveState(): Bundle {
        return Bundle().also { bundle ->
            bundle.putBoolean("pageExposed", pageExposed)
            bundle.putString("fromPage", fromPage)
            bundle.putBundle(
                "source",
                Bundle().also { sourceBundle ->
                    params.forEach { (key, value) -> sourceBundle.putString(key, value) }
                },
            )
        }
    }

    /**
     * The carrier is not known yet, so "unknown" is passed; reportNumberFetch sets it later.
     */
    fun startNumberFetch(): Attempt? {
        return LoginDiagnosticReporter.startBusiness(
            "carrier_number",
            "number_fetch",
            ":::accio_login.number_fetch_start",
            params,
            "unknown",
        )
    }

    fun reportNumberFetch(
        attempt: Attempt?,
        config: CarrierInfo?,
        errorCode: String?,
        errorStage: String?,
    ) {
        // The carrier is set on both the success and failure paths; a null config gives "unknown".
        LoginDiagnosticReporter.setCarrier(attempt, validateCarrier(config?.carrierName))
        // A non-null config counts as success whatever errorCode is; the code is then only
        // reported, with a default success code.
        if (config != null) {
            LoginDiagnosticReporter.finish(
                attempt,
                "number_fetch",
                "success",
                errorCode ?: "umeng_mask_success",
                null,
                null,
                null,
            )
        } else {
            // classifyCode on the raw code picks the category; for example, "600008" gives
            // "network", which finishes as failed.
            finishWithError(attempt, errorCode, classifyCode(errorCode), errorStage ?: "number_fetch")
        }
    }

    fun startCarrierLogin(carrier: String?): Attempt? {
        return LoginDiagnosticReporter.startBusiness(
            "carrier_login",
            "login_complete",
            ":::accio_login.mobile_onetap_start",
            params,
            validateCarrier(carrier),
        )
    }

    /**
     * The flag is set before the report runs, so later calls return early however the report went.
     */
    fun markPageExposed() {
        if (pageExposed) return
        pageExposed = true
        LoginTrackingHelper.runSafely { reportPageExposure() }
    }

    private fun reportPageExposure() {
        // Copies params so that adding region does not change the shared map that saveState and
        // attempts use.
        val exposureParams = HashMap(params).also { map ->
            map["region"] = region
        }
        UtTrackManager.trackExposure(":::accio_login.page_exp", exposureParams)
    }

    private fun buildTrackMap(loginMethod: String): TrackMap {
        return TrackMap().also { map ->
            map.putAll(params)
            map["region"] = region
            map["login_method"] = loginMethod
            // from_page is added only when present and non-empty.
            fromPage?.takeIf { it.isNotEmpty() }?.let { map["from_page"] = it }
            TrackCommonParams.instance().addCommonParams(map)
        }
    }
}
