/*
 * Runs a connector authorization flow in a WebView and reports the outcome when the activity
 * finishes. onCreate checks the owner and can give the WebView a fresh profile for an isolated
 * session. It then gets an authorization URL and callback, either from intent extras or from the
 * repository, validates both and loads the URL. The WebViewClient watches main-frame loads of the
 * callback. When one finishes with an auth code, readReceipt runs a script in the page to read a
 * receipt and a status icon, retrying a limited number of times. Each exit path sets result before
 * calling finish, and onDestroy sends it to the coordinator only while finishing.
 */
package com.galnetra.work.sdk.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.galnetra.android.app.R
import com.galnetra.work.sdk.auth.ConnectorAuthCoordinator.AuthorizationResult
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import unnamed.AuthorizationRedirect
import unnamed.ConnectorAccountRepository
import unnamed.OAuthCallbackMatcher
import unnamed.WsUrlBuilder

class ConnectorBindingWebActivity : Activity() {
    companion object {
        /**
         * createIntent never sets EXTRA_URL or EXTRA_CALLBACK. onCreate writes both into the
         * intent once it has a validated request, and reads them first, calling the repository
         * only when either is missing.
         */
        private const val EXTRA_URL = "bindingUrl"
        private const val EXTRA_CALLBACK = "bindingCallback"
        private const val EXTRA_TARGET = "bindingTarget"
        private const val EXTRA_OWNER = "bindingOwner"
        private const val EXTRA_TITLE = "bindingTitle"
        private const val EXTRA_ISOLATE = "bindingIsolatedSession"
        private const val EXTRA_CHECK_SSO_BINDING = "bindingCheckSsoResult"
        private const val TAG = "ConnectorBinding"

        fun createIntent(
            context: Context,
            owner: String,
            title: String,
            connectorId: String?,
            isolate: Boolean,
            checkSsoBindingResult: Boolean,
        ): Intent = Intent(context, ConnectorBindingWebActivity::class.java)
            .putExtra(EXTRA_TARGET, connectorId)
            .putExtra(EXTRA_OWNER, owner)
            .putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_ISOLATE, isolate)
            .putExtra(EXTRA_CHECK_SSO_BINDING, checkSsoBindingResult)

        /**
         * Isolated sessions need the MULTI_PROFILE WebView feature; any exception thrown while
         * checking counts as unsupported.
         */
        fun isIsolationSupported(): Boolean = runCatching {
            WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)
        }.getOrDefault(false)
    }

    /**
     * Coroutines run on the main thread and are cancelled in onDestroy, which also stops any
     * pending readReceipt retry.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var ownerKey: String? = null
    private var callback: OAuthCallbackMatcher? = null
    /**
     * canConfirm compares this field by reference with the Uri passed to readReceipt. Clearing it
     * on every page start makes script callbacks and retries started for an earlier load do
     * nothing.
     */
    private var confirmationUrl: Uri? = null
    /**
     * Set when a main-frame request to the callback fails, and cleared when a callback page starts
     * loading again.
     */
    private var callbackFailed = false
    private var profileName: String? = null
    private var webView: WebView? = null
    private var progress: ProgressBar? = null
    /**
     * Stays Canceled unless a success or failure is recorded, so the close button, back press and
     * an owner change report cancellation.
     */
    private var result: AuthorizationResult = AuthorizationResult.Canceled

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ownerKey = intent.getStringExtra(EXTRA_OWNER)
        // A missing owner extra, or a current owner that differs from it, fails before any layout
        // is inflated.
        if (!sameOwner()) {
            failAuthorization()
            return
        }
        setContentView(R.layout.activity_connector_binding)
        findViewById<TextView>(R.id.connector_binding_title).text =
            intent.getStringExtra(EXTRA_TITLE)
        findViewById<View>(R.id.connector_binding_close).setOnClickListener { finish() }
        val progressBar = findViewById<ProgressBar>(R.id.connector_binding_progress)
        progress = progressBar
        val web = findViewById<WebView>(R.id.connector_binding_web)
        webView = web
        val isolatedSession = intent.getBooleanExtra(EXTRA_ISOLATE, false)
        // An isolated session that the device can't provide fails instead of falling back to the
        // shared profile.
        if (isolatedSession && !isIsolationSupported()) {
            failAuthorization()
            return
        }
        if (isolatedSession) {
            // Each activity gets its own random profile name, and onDestroy deletes that profile.
            val name = "accio-connector-${UUID.randomUUID()}"
            profileName = name
            val assigned = runCatching {
                WebViewCompat.setProfile(web, name)
            }.isSuccess
            if (!assigned) {
                failAuthorization()
                return
            }
        }
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        web.webViewClient = object : WebViewClient() {
            // Only https pages may load in the main frame.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                // Subframe loads always proceed. A main-frame request with any scheme but https,
                // e.g. http or a custom scheme, returns true and is not loaded.
                if (!request.isForMainFrame) return false
                return request.url.scheme != "https"
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return Uri.parse(url).scheme != "https"
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
                confirmationUrl = null
                // A callback page that starts again clears a failure recorded for an earlier
                // attempt.
                if (url?.let { callback?.matchesCallbackUri(Uri.parse(it)) } == true) {
                    callbackFailed = false
                }
                // An account switch during the flow closes the activity with whatever result is
                // set, normally Canceled.
                if (!sameOwner()) {
                    finish()
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                if (request.isForMainFrame && callback?.matchesCallbackUri(request.url) == true) {
                    callbackFailed = true
                }
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                response: WebResourceResponse,
            ) {
                if (request.isForMainFrame && callback?.matchesCallbackUri(request.url) == true) {
                    callbackFailed = true
                }
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progressBar.visibility = View.GONE
                val uri = url?.let(Uri::parse) ?: return
                // When view.url differs from url, the finished page has already been replaced,
                // e.g. by a redirect, and is ignored.
                if (isFinishing || !sameOwner() || view.url != url) return
                if (callback?.isValidCallback(uri) != true) return
                // For example, a callback with error=access_denied fails as not authorized; an
                // empty error parameter does not.
                if (callbackFailed || !uri.getQueryParameter("error").isNullOrEmpty()) {
                    failAuthorization(R.string.sdk_work_alibaba_auth_status_not_authorized)
                    return
                }
                // A valid callback without an auth code leaves the activity open and waiting.
                if (callback?.hasAuthCode(uri) == true) {
                    confirmationUrl = uri
                    // Four retries allow up to five script runs, about one second apart.
                    readReceipt(uri, 4)
                }
            }
        }
        web.isSaveEnabled = false
        val cookieStartMs = SystemClock.elapsedRealtime()
        val repository = ConnectorAccountRepository(this)
        scope.launch {
            val request = try {
                val url = intent.getStringExtra(EXTRA_URL)
                val requestCallback = intent.getStringExtra(EXTRA_CALLBACK)
                // With both extras present they are reused. Otherwise the repository is called on
                // the IO dispatcher after an owner check, whose IllegalStateException is caught
                // below and turned into a failure.
                if (url != null && requestCallback != null) {
                    AuthorizationRedirect(url, requestCallback)
                } else withContext(Dispatchers.IO) {
                    check(sameOwner()) { "Authorization account changed" }
                    repository.startAuthorization(
                        "ali1688",
                        intent.getStringExtra(EXTRA_TARGET),
                    )
                }
            } catch (cause: CancellationException) {
                // Rethrown so that cancellation from onDestroy ends the coroutine instead of
                // recording a failure.
                throw cause
            } catch (cause: Exception) {
                if (!isFinishing) failAuthorization()
                return@launch
            }
            // The activity may have finished while the request was running.
            if (isFinishing) return@launch
            val bindingUrl = Uri.parse(request.authorizationUrl)
            val bindingCallback = Uri.parse(request.callbackUrl)
            // Both URLs must use https, and the callback must point at the gateway host with
            // exactly this path. The query is not checked, so a callback to that path with extra
            // parameters still passes.
            if (!sameOwner() ||
                bindingUrl.scheme != "https" ||
                bindingUrl.host.isNullOrBlank() ||
                bindingCallback.scheme != "https" ||
                bindingCallback.authority != WsUrlBuilder.getGatewayHost() ||
                bindingCallback.path != "/mcp/1688/callback"
            ) {
                failAuthorization()
                return@launch
            }
            intent.putExtra(EXTRA_URL, request.authorizationUrl).putExtra(EXTRA_CALLBACK, request.callbackUrl)
            // Assigned only after validation; until then the client's callbacks see null and
            // ignore every page.
            callback = OAuthCallbackMatcher(bindingUrl, bindingCallback)

            val loadStartMs = SystemClock.elapsedRealtime()
            web.loadUrl(request.authorizationUrl)
        }
    }

    /**
     * All conditions must hold, including that the WebView still shows exactly this callback URL.
     */
    private fun canConfirm(uri: Uri): Boolean {
        return !isFinishing &&
            !callbackFailed &&
            confirmationUrl === uri &&
            sameOwner() &&
            webView?.url == uri.toString()
    }

    private fun finishAuthorization(boundConnectorId: String? = null) {
        result = AuthorizationResult.Success(boundConnectorId)
        finish()
    }

    private fun failAuthorization(message: Int = R.string.sdk_work_alibaba_auth_open_failed) {
        result = AuthorizationResult.Failed(getString(message))
        finish()
    }

    private fun sameOwner(): Boolean {
        // A new repository is built on each call to read the current owner; a null ownerKey never
        // matches.
        return ownerKey != null && ConnectorAccountRepository(this).ownerKey() == ownerKey
    }

    // Any non-success bind result or non-blank error parameter counts as a failed binding.
    private fun hasSsoBindingFailure(uri: Uri): Boolean {
        val bindResult = uri.getQueryParameters("bind_result")
        // An absent bind_result passes, but the list must otherwise be exactly one SUCCESS;
        // bind_result=SUCCESS&bind_result=SUCCESS counts as a failure.
        if (bindResult.isNotEmpty() && bindResult != listOf("SUCCESS")) return true
        if (uri.getQueryParameters("bind_error_code").any { !it.isNullOrBlank() }) return true
        if (uri.getQueryParameters("bind_error_msg").any { !it.isNullOrBlank() }) return true
        return uri.getQueryParameters("binding_error").any { !it.isNullOrBlank() }
    }

    // Reads the binding receipt and status icon from the callback page, polling once a second.
    private fun readReceipt(uri: Uri, retries: Int) {
        if (!canConfirm(uri)) return
        val state = uri.getQueryParameter("state")
        // The receipt is used only when its data-state equals the callback's state parameter,
        // which is inserted as a quoted JavaScript string.
        val script = """
            (function() {
              var receipt = document.querySelector('meta[name="accio-connector-binding"]');
              var icon = document.querySelector('main.card > .head > .icon');
              return [receipt && receipt.getAttribute('data-state') === ${JSONObject.quote(state)} ? receipt.content : null,
                      icon && icon.textContent.trim()];
            })()
        """.trimIndent()
        webView?.evaluateJavascript(script) { value ->
            if (!canConfirm(uri)) return@evaluateJavascript
            // The script's value arrives as JSON text; if it can't be parsed, the receipt and icon
            // are both treated as missing.
            val array = runCatching { JSONArray(value) }.getOrNull()
            val boundConnectorId = (array?.opt(0) as? String)
                ?.takeIf { it.isNotBlank() }
            val pageStatus = array?.optString(1)
            val pageHasFailureIcon = false
            val status = ConnectorCallbackPageStatus.resolveStatus(
                is1688 = true,
                icon = pageStatus,
                hasDetail = false,
            )
            // Checks run in order: a failed icon, then a missing receipt without a success icon
            // (retry), then the SSO check. Success is reported last and may carry a null id when
            // only the icon showed success.
            when {
                status == ConnectorCallbackPageStatus.FAILED -> {
                    failAuthorization(R.string.sdk_work_alibaba_auth_status_not_authorized)
                }
                boundConnectorId == null && status != ConnectorCallbackPageStatus.SUCCESS -> {
                    // When retries run out with nothing confirmed, the activity fails as
                    // unconfirmed instead of reporting success.
                    if (retries == 0) {
                        failAuthorization(R.string.sdk_work_binding_status_unconfirmed)
                    } else {
                        progress?.visibility = View.VISIBLE
                        scope.launch {
                            delay(1_000)
                            // The retry goes back through canConfirm, so navigating away while it
                            // waits stops polling silently.
                            readReceipt(uri, retries - 1)
                        }
                    }
                }
                intent.getBooleanExtra(EXTRA_CHECK_SSO_BINDING, false) &&
                    hasSsoBindingFailure(uri) -> {
                    failAuthorization(R.string.sdk_work_alibaba_auth_status_not_authorized)
                }
                else -> finishAuthorization(boundConnectorId)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Finishes at once instead of going back in the WebView history, reporting the current
        // result.
        finish()
    }

    override fun onDestroy() {
        // The WebView is detached and stopped before destroy so it releases its resources while
        // the activity goes away.
        webView?.apply {
            (parent as? ViewGroup)?.removeView(this)
            stopLoading()
            destroy()
        }
        webView = null
        // The isolated profile is deleted only after its WebView is destroyed; errors during
        // deletion are ignored.
        profileName?.let { name ->
            runCatching { ProfileStore.getInstance().deleteProfile(name) }
        }
        scope.cancel()
        super.onDestroy()
        // A destroy that is not finishing, such as one for a configuration change, sends no
        // result.
        if (isFinishing) ConnectorAuthCoordinator.sendResultToReceiver(intent, result)
    }
}
