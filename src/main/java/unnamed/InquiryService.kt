/*
 * Builds inquiry page URLs on a base URL chosen by the network environment, and pre-renders each
 * built URL in a hybrid WebView when a remote config switch is on. The three builders share
 * getBaseUrl for the host, language and currency, then add inquiry parameters; the IM builder also
 * creates a new inquiry id and records an entry event. Opening a URL goes through
 * bindAccountAndOpen, which checks account binding through a callback and navigates only on
 * success. Inquiry data is kept in InquiryStore under generated ids.
 */
package unnamed

import android.alibaba.support.hybird.prerender.PreRenderWebViewType
import android.content.Context
import android.net.Uri
import android.nirvana.core.bus.route.RouteConfig
import android.nirvana.core.bus.route.transform.IUrlEntryTransform
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.fastjson.JSONObject
import com.alibaba.intl.android.container.base.Result
import com.alibaba.intl.android.mtop.MtopClient
import com.taobao.orange.OrangeConfig
import java.util.concurrent.TimeUnit

/**
 * Inquiry service for building inquiry page URLs, storing inquiry data and account binding
 */
object InquiryService {
    const val TAG = "InquiryService"
    const val PROD_URL = "https://www.sourcing.example/app/inquiry"
    const val PRE_URL = "https://pre-www.sourcing.example/app/inquiry"
    const val INQUIRY_VERSION = "3.1"

    @JvmStatic
    fun fetchInquiry(inquiryId: String): JSONObject? =
        InquiryStore.getInquiry(inquiryId)

    /**
     * The same URL is returned whether or not pre-rendering runs; pre-rendering is only a side
     * effect.
     */
    fun buildInquiryUrl(inquiryId: String): String {
        val baseUrlWithParams = Uri.parse(getBaseUrl())
        val finalUrl = baseUrlWithParams.buildUpon()
            .appendQueryParameter("inquiryId", inquiryId)
            .appendQueryParameter("damn", "1")
            .appendQueryParameter("inquiryVersion", INQUIRY_VERSION)
            .build()
            .toString()
        return if (isPreRenderEnabled()) {
            preRenderPage(finalUrl)
            finalUrl
        } else finalUrl
    }

    /**
     * Same as buildInquiryUrl plus inquiryMode=global.
     */
    fun buildGlobalInquiryUrl(inquiryId: String): String {
        val baseUrlWithParams = Uri.parse(getBaseUrl())
        val finalUrl = baseUrlWithParams.buildUpon()
            .appendQueryParameter("inquiryId", inquiryId)
            .appendQueryParameter("damn", "1")
            .appendQueryParameter("inquiryVersion", INQUIRY_VERSION)
            .appendQueryParameter("inquiryMode", "global")
            .build()
            .toString()
        return if (isPreRenderEnabled()) {
            preRenderPage(finalUrl)
            finalUrl
        } else finalUrl
    }

    /** Build IM inquiry URL for the given region */
    @JvmOverloads
    fun buildImUrl(
        aliId: String? = null,
        vaccountId: String? = null,
        productId: String? = null,
        region: String,
    ): String {
        // A fresh id is created on every call, so repeated calls give different URLs and separate
        // tracking events.
        val inquiryId = InquiryStore.createInquiryId()

        val uri = Uri.parse(getBaseUrl())
            .buildUpon()
            .appendQueryParameter("damn", "1")
            .appendQueryParameter("inquiryMode", "im")
            .appendQueryParameter("inquiryId", inquiryId)
            .appendQueryParameter("region", region)
            .appendQueryParameter("inquiryVersion", INQUIRY_VERSION)

        // Optional ids are added only when non-null and non-empty; an empty string is treated as
        // absent.
        if (!aliId.isNullOrEmpty()) uri.appendQueryParameter("targetId", aliId)
        if (!vaccountId.isNullOrEmpty()) uri.appendQueryParameter("companyId", vaccountId)
        if (!productId.isNullOrEmpty()) uri.appendQueryParameter("productId", productId)

        // With a productId the entry is tracked as coming from a product, otherwise as coming from
        // a supplier.
        val inputFrom = if (!productId.isNullOrEmpty()) "product" else "supplier"
        AccioInputTracker.trackInquiryEntry(region, 1, "", inputFrom, inquiryId)

        val finalUrl = uri.build().toString()
        return if (isPreRenderEnabled()) {
            preRenderPage(finalUrl)
            finalUrl
        } else finalUrl
    }

    fun getBaseUrl(): String {
        // envMode 1 selects PRE_URL; any other value, or a null runtime, selects PROD_URL.
        val isPre =
            MtopClient.getMtopRuntime()?.envMode == 1
        val baseUrl = if (isPre) PRE_URL else PROD_URL
        val config = SourcingBase.getInstance().runtimeContext
        // Language and currency are read from the runtime context on each call, so a built URL
        // reflects the settings at that moment.
        return Uri.parse(baseUrl)
            .buildUpon()
            .appendQueryParameter("wx_navbar_transparent", "true")
            .appendQueryParameter("wx_display_sb", "true")
            .appendQueryParameter("language", config.currentLanguage)
            .appendQueryParameter("currency", config.currentCurrency)
            .build()
            .toString()
    }

    /**
     * Navigation happens only after the binding check reports success; otherwise only a debug log
     * is written.
     */
    fun bindAccountAndOpen(context: Context, inquiryUrl: String) {
        checkAccountBinding(context) { isBound -> onAccountBound(context, inquiryUrl, isBound) }
    }

    fun checkAccountBinding(context: Context, callback: (Boolean) -> Unit) {
        try {
            val params = JSONObject()
            params.put("scene", "detail_send_inquiry")

            val apiCall = AccountBindingCall()
            // Bound means a successful result whose data.success flag is exactly true; a missing
            // data object or flag counts as unbound.
            apiCall.onMethodCall(context, "accountBinding", params) { result: Result ->
                val isBound = result.isSuccess && result.resultJSONObject
                    ?.getJSONObject("data")
                    ?.getBoolean("success") == true
                callback(isBound)
            }
        } catch (e: Exception) {
            DplLogger.logDebug(TAG, "Account binding error: ${e.message}")
            callback(false)
        }
    }

    /** Handle account binding result */
    fun onAccountBound(context: Context, inquiryUrl: String, isBound: Boolean) {
        if (isBound) {
            // Use router navigation for account-bound access
            RouteConfig.getInstance().getRouter().jumpPage(context, inquiryUrl)
        } else {
            DplLogger.logDebug(TAG, "Account binding failed")
        }
    }

    fun isPreRenderEnabled(): Boolean {
        val configs: Map<String, String>? = OrangeConfig.getInstance().getConfigs("detail_config")
        // Enabled only when the detail_config value is the exact string "1"; a missing config or
        // key disables it.
        return configs?.get("enablePreRenderInquiryNew") == "1"
    }

    /**
     * Registers InquiryUrlTransform with the URL transform chain, then asks the WebView cache to
     * pre-render the URL; an exception from the pre-render call is logged and not rethrown, while
     * one from registration is not caught here.
     */
    fun preRenderPage(inquiryUrl: String) {
        // Only inquiry hosts pass the URL entry transform
        UrlTransformChain.getInstance().addTransform(InquiryUrlTransform())
        try {
            val preScheme: String? = "accio-inquiry"

            // Pre-render the URL in a hybrid WebView
            HybridWebViewCache.getInstance()
                .preRender(
                    inquiryUrl,
                    PreRenderWebViewType.page,
                    false,
                    5,
                    TimeUnit.MINUTES,
                    preScheme,
                    false
                )
        } catch (e: Exception) {
            DplLogger.logDebug(TAG, "Error triggering pre-render: ${e.message}")
        }
    }

    /**
     * Generates a new id, saves the data under it and returns the id for later lookup with
     * fetchInquiry.
     */
    fun storeInquiry(inquiryData: JSONObject): String {
        val inquiryId = InquiryStore.createInquiryId()
        InquiryStore.putInquiry(inquiryId, inquiryData)
        return inquiryId
    }

    class InquiryUrlTransform : IUrlEntryTransform {
        /**
         * Returns the URL unchanged when it contains the sourcing host, an empty string for any
         * other URL, and null for a null URL.
         */
        override fun transform(url: String?, uri: Uri): String? {
            if (url == null) return null
            if (url.contains("pre-www.sourcing.example") || url.contains("www.sourcing.example")) {
                return url
            } else return ""
        }
    }
}
