/*
 * Runs an in-app WebView sign-in for the "alibaba" connector and reports whether the account
 * binding completed. onCreate checks that the requested owner still matches the repository's
 * current owner. It then gets an authorization redirect, either from intent extras or by calling
 * startAuthorization on the IO dispatcher, and loadBinding validates it and opens the
 * authorization URL. The WebViewClient watches for the callback page, and resolveBindingCallback
 * reads that page's completion card by script, retrying while it is pending. The outcome is kept
 * in result and handed to ConnectorAuthCoordinator.sendResultToReceiver from onDestroy, but only
 * when the activity is finishing.
 */
package com.galnetra.work.sdk.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.galnetra.android.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import unnamed.AlibabaAuthSheet
import unnamed.AuthorizationRedirect
import unnamed.ConnectorAccountRepository
import unnamed.OAuthCallbackMatcher
import unnamed.WsUrlBuilder
import java.util.concurrent.CancellationException

internal class AlibabaAuthWebActivity : Activity() {
    /**
     * Read lazily from the launch intent and compared with bindingRepository.ownerKey() at every
     * stage, so a change of signed-in account during the flow ends it.
     */
    private val bindingOwner: String? by lazy { intent.getStringExtra(EXTRA_BINDING_OWNER) }
    internal val bindingRepository: ConnectorAccountRepository by lazy {
        ConnectorAccountRepository(this)
    }
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the others, and
     * Main.immediate runs UI work at once when already on the main thread. onDestroy cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var bindingCallback: OAuthCallbackMatcher? = null
    /**
     * Set when the callback page's main-frame load reports a network or HTTP error, and reset when
     * the callback page starts loading again. While it is true, no confirmation can go ahead.
     */
    private var bindingCallbackFailed = false
    /**
     * Holds the exact Uri instance that confirmation is working on, and every page start clears
     * it. canConfirmBinding compares by identity (===), so a fresh load of the same URL still
     * cancels an earlier check that is waiting or scheduled.
     */
    private var confirmationUrl: Uri? = null
    private var loginLoadStartedAt: Long? = null
    private var progressBar: ProgressBar? = null
    /**
     * Stays Canceled unless a success or failure is recorded, so closing the view or pressing back
     * with no outcome reports Canceled.
     */
    private var result: ConnectorAuthCoordinator.AuthorizationResult =
        ConnectorAuthCoordinator.AuthorizationResult.Canceled
    private var webView: WebView? = null

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val currentOwner = bindingOwner
        // A missing owner, or one that is not the repository's current owner, finishes the
        // activity at once with the default "open failed" message and builds no UI.
        if (currentOwner == null || bindingRepository.ownerKey() != currentOwner) {
            failAuthorization()
            return
        }
        configureSystemBars()
        setContentView(createContentView())

        val initialUrl = intent.getStringExtra(EXTRA_URL)
        val callbackPageUrl = intent.getStringExtra(EXTRA_BINDING_CALLBACK)
        // loadBinding writes both extras onto this intent, so when they are present the stored
        // redirect is loaded directly and startAuthorization is not called again.
        if (initialUrl != null && callbackPageUrl != null) {
            loadBinding(currentOwner, AuthorizationRedirect(initialUrl, callbackPageUrl))
            return
        }

        scope.launch {
            try {
                val startedAuthorization = withContext(Dispatchers.IO) {
                    // The owner is checked again on the IO thread. If it fails, check throws
                    // IllegalStateException, and the generic catch below turns that into a failed
                    // result.
                    check(bindingRepository.ownerKey() == currentOwner) {
                        "Authorization account changed"
                    }
                    bindingRepository.startAuthorization(
                        "alibaba",
                        intent.getStringExtra(EXTRA_BINDING_TARGET),
                    )
                }
                // The activity may have started finishing while the request ran, so nothing is
                // loaded in that case.
                if (isFinishing) return@launch
                loadBinding(currentOwner, startedAuthorization)
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the scope in onDestroy is not reported as an
                // authorization failure.
                throw error
            } catch (error: Exception) {
                if (!isFinishing) failAuthorization()
            }
        }
    }

    /**
     * Steps back through the WebView's history first, and closes the activity only when there is
     * no earlier page.
     */
    override fun onBackPressed() {
        val currentWebView = webView
        if (currentWebView?.canGoBack() == true) {
            currentWebView.goBack()
        } else {
            finish()
        }
    }

    /**
     * The WebView is detached from its parent before destroy() and the reference is dropped. The
     * result is sent only when isFinishing is true, so a destroy that is not a finish sends
     * nothing.
     */
    override fun onDestroy() {
        (webView?.parent as? ViewGroup)?.removeView(webView)
        webView?.destroy()
        webView = null
        scope.cancel()
        super.onDestroy()
        if (isFinishing) {
            ConnectorAuthCoordinator.sendResultToReceiver(intent, result)
        }
    }

    @Suppress("DEPRECATION")
    private fun configureSystemBars() {
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.WHITE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        }
        // The layout flags let content draw under the status bar, which is why every top margin
        // below adds the status bar height. The light flags give dark bar icons over the white
        // background.
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                lightStatusBarFlag() or
                lightNavigationBarFlag()
            )
    }

    /**
     * The light navigation bar flag exists only from API 26 (O), so on older versions 0 is used
     * and the flag set is left unchanged.
     */
    private fun lightNavigationBarFlag(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        } else {
            0
        }
    }

    private fun lightStatusBarFlag(): Int {
        return View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createContentView(): View {
        val root = FrameLayout(this).apply { setBackgroundColor(Color.WHITE) }
        // This resource-based height is only a first guess for the margins, and
        // applyTopInsetLayout replaces it with the real inset once insets are dispatched.
        val statusBarHeightPx = statusBarHeight()
        // dp rounds to the nearest pixel. For example, at density 2.75, 52 × 2.75 = 143 and 143 +
        // 0.5 = 143.5, which truncates to 143 px.
        val barHeight = dp(52)
        val progressHeight = dp(2)

        val close = TextView(this).apply {
            text = getString(R.string.sdk_work_close)
            textSize = 22f
            setTextColor(Color.parseColor("#5F6470"))
            gravity = Gravity.CENTER
            setOnClickListener { finish() }
        }
        root.addView(
            close,
            FrameLayout.LayoutParams(dp(52), barHeight).apply {
                gravity = Gravity.TOP or Gravity.START
                topMargin = statusBarHeightPx
            },
        )

        val title = TextView(this).apply {
            text = getString(R.string.sdk_work_alibaba_auth_banner)
            textSize = 16f
            setTextColor(Color.parseColor("#24262D"))
            gravity = Gravity.CENTER
            maxLines = 1
        }
        root.addView(
            title,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                barHeight,
            ).apply {
                gravity = Gravity.TOP
                leftMargin = dp(56)
                rightMargin = dp(56)
                topMargin = statusBarHeightPx
            },
        )

        progressBar = ProgressBar(
            this,
            null,
            android.R.attr.progressBarStyleHorizontal,
        ).apply {
            isIndeterminate = true
        }
        root.addView(
            progressBar,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                progressHeight,
            ).apply {
                gravity = Gravity.TOP
                topMargin = statusBarHeightPx + barHeight
            },
        )

        val authorizationView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Turning off view-state saving means the WebView's history and page are not restored
            // by the view hierarchy, so any reload goes through onCreate's extras path.
            isSaveEnabled = false
            webViewClient = object : WebViewClient() {
                // Only https pages may load inside the authorization view.
                @Suppress("OVERRIDE_DEPRECATION")
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String?,
                ): Boolean {
                    // This is the legacy overload, where returning true cancels the navigation. A
                    // null URL, or one Uri.parse cannot handle, is left for the WebView to load.
                    if (url == null) return false
                    val uri = Uri.parse(url) ?: return false
                    return uri.scheme != "https"
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?,
                ): Boolean {
                    val url = request?.url ?: return false
                    // Only main-frame navigations are filtered here. Subframe requests return
                    // false and load whatever their scheme.
                    return request.isForMainFrame && url.scheme != "https"
                }

                override fun onPageStarted(
                    view: WebView?,
                    url: String?,
                    favicon: Bitmap?,
                ) {
                    progressBar?.visibility = View.VISIBLE
                    // Clearing this on every page start invalidates any confirmation that is
                    // pending or scheduled for the previous page.
                    confirmationUrl = null
                    val pageUri = url?.let(Uri::parse)
                    // A fresh attempt at the callback page clears the failure recorded by an
                    // earlier attempt.
                    if (
                        pageUri != null &&
                        bindingCallback?.matchesCallbackUri(pageUri) == true
                    ) {
                        bindingCallbackFailed = false
                    }
                    // If the account changed while pages were loading, the activity finishes with
                    // whatever result is already set, which is usually Canceled.
                    if (
                        bindingOwner != bindingRepository.ownerKey()
                    ) {
                        finish()
                    }
                    super.onPageStarted(view, url, favicon)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    progressBar?.visibility = View.GONE
                    super.onPageFinished(view, url)
                    if (loginLoadStartedAt != null) {
                        loginLoadStartedAt = null
                    }

                    val pageUri = url?.let(Uri::parse)
                    // When view.url differs from the finished URL, the event belongs to a page
                    // that is no longer current, for example one that redirected. Such events are
                    // ignored.
                    if (bindingOwner == null || pageUri == null || view?.url != url) {
                        return
                    }
                    if (bindingCallback?.isValidCallback(pageUri) != true) {
                        return
                    }
                    // An earlier main-frame error on the callback page, or a non-empty "error"
                    // query parameter, counts as "not authorized".
                    if (
                        bindingCallbackFailed ||
                        !pageUri.getQueryParameter("error").isNullOrEmpty()
                    ) {
                        failAuthorization(R.string.sdk_work_alibaba_auth_status_not_authorized)
                        return
                    }
                    // Keeping this Uri instance ties the confirmation to this exact load. With
                    // attempts = 4, the page script can run up to five times before the binding is
                    // reported as unconfirmed.
                    if (bindingCallback?.hasAccessToken(pageUri) == true) {
                        confirmationUrl = pageUri
                        resolveBindingCallback(bindingOwner!!, pageUri, attempts = 4)
                    }
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    // Errors from subresources such as images or scripts are ignored. Only a
                    // failed main-frame load of the callback page marks the callback as failed.
                    if (!request.isForMainFrame) return
                    if (bindingCallback?.matchesCallbackUri(request.url) == true) {
                        bindingCallbackFailed = true
                    }
                }

                override fun onReceivedHttpError(
                    view: WebView,
                    request: WebResourceRequest,
                    response: WebResourceResponse,
                ) {
                    if (!request.isForMainFrame) return
                    if (bindingCallback?.matchesCallbackUri(request.url) == true) {
                        bindingCallbackFailed = true
                    }
                }
            }
        }
        webView = authorizationView
        root.addView(
            authorizationView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ).apply {
                topMargin = statusBarHeightPx + barHeight + progressHeight
            },
        )

        // Insets can arrive later or differ from the status_bar_height resource, so the listener
        // set up here recomputes every top margin from the real inset.
        applyTopInsetLayout(
            root = root,
            close = close,
            title = title,
            progress = progressBar!!,
            webView = authorizationView,
            barHeight = barHeight,
            progressHeight = progressHeight,
        )
        return root
    }

    private fun loadBinding(owner: String, startedAuthorization: AuthorizationRedirect) {
        val callbackPageUri = Uri.parse(startedAuthorization.callbackUrl)
        val authorizationUri = Uri.parse(startedAuthorization.authorizationUrl)
        val host = authorizationUri.host
        // The redirect is accepted only when all of these hold: the owner is unchanged, both URLs
        // use https, the authorization URL has a host, and the callback is on the gateway host at
        // exactly /mcp/alibaba/callback.
        if (
            bindingRepository.ownerKey() != owner ||
            authorizationUri.scheme != "https" ||
            host.isNullOrBlank() ||
            callbackPageUri.scheme != "https" ||
            callbackPageUri.authority != WsUrlBuilder.getGatewayHost() ||
            callbackPageUri.path != "/mcp/alibaba/callback"
        ) {
            failAuthorization()
            return
        }
        // Storing the validated URLs on the intent lets onCreate take its direct-load path the
        // next time it sees this intent.
        intent.putExtra(EXTRA_URL, startedAuthorization.authorizationUrl)
            .putExtra(EXTRA_BINDING_CALLBACK, startedAuthorization.callbackUrl)
        // The matcher is built only after validation, so the client callbacks do nothing with
        // callbacks until a redirect has been accepted.
        bindingCallback = OAuthCallbackMatcher(authorizationUri, callbackPageUri)
        loginLoadStartedAt = SystemClock.elapsedRealtime()
        webView?.loadUrl(startedAuthorization.authorizationUrl)
    }

    /**
     * Every failure path goes through here. It records a Failed result with the given message,
     * then finishes, which leads to onDestroy sending the result.
     */
    private fun failAuthorization(messageRes: Int = R.string.sdk_work_alibaba_auth_open_failed) {
        result = ConnectorAuthCoordinator.AuthorizationResult.Failed(getString(messageRes))
        finish()
    }

    private fun applyTopInsetLayout(
        root: FrameLayout,
        close: TextView,
        title: TextView,
        progress: ProgressBar,
        webView: WebView,
        barHeight: Int,
        progressHeight: Int,
    ) {
        // The progress bar sits one bar height below the inset, and the WebView sits below the
        // progress bar as well. The insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener { _, insets ->
            val topInset = statusBarInset(insets)
            updateTopMargin(close, topInset)
            updateTopMargin(title, topInset)
            updateTopMargin(progress, topInset + barHeight)
            updateTopMargin(webView, topInset + barHeight + progressHeight)
            insets
        }
        // Posting the request makes it run once the root is attached and able to receive insets.
        root.post(root::requestApplyInsets)
    }

    private fun statusBarInset(insets: WindowInsets): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            insets.getInsets(WindowInsets.Type.statusBars()).top
        } else {
            // Before API 30 (R) the older system-window inset is the only value available, and it
            // includes the status bar.
            insets.systemWindowInsetTop
        }
    }

    private fun updateTopMargin(view: View, topMargin: Int) {
        val layoutParams = view.layoutParams as? FrameLayout.LayoutParams ?: return
        // Reassigning layoutParams triggers a new layout, so this is skipped when the margin has
        // not changed.
        if (layoutParams.topMargin == topMargin) return
        layoutParams.topMargin = topMargin
        view.layoutParams = layoutParams
    }

    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun statusBarHeight(): Int {
        // Looks up the platform's status_bar_height dimension by name. If it is missing, the
        // identifier is 0 and the fallback height is 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Polls the callback page. For example, starting at attempts = 4, each PENDING result runs
     * again after one second with one fewer attempt. A PENDING result at attempts = 0 fails as
     * "unconfirmed", which allows at most five evaluations about four seconds apart in total.
     */
    internal fun resolveBindingCallback(
        owner: String,
        callbackUri: Uri,
        attempts: Int,
    ) {
        if (!canConfirmBinding(owner, callbackUri)) {
            return
        }
        // evaluateJavascript returns the script's value as a JSON string on the main thread. Here
        // that value is a two-element array: the icon text and whether a detail is present.
        webView?.evaluateJavascript(ALIBABA_COMPLETION_PAGE_SCRIPT) { result ->
            if (canConfirmBinding(owner, callbackUri)) {
                // If the result cannot be parsed, the array is null. resolveStatus then gets a
                // null icon and hasDetail = false.
                val array = runCatching { JSONArray(result) }.getOrNull()
                when (
                    ConnectorCallbackPageStatus.resolveStatus(
                        is1688 = false,
                        icon = array?.optString(0),
                        hasDetail = array?.optBoolean(1) == true,
                    )
                ) {
                    ConnectorCallbackPageStatus.SUCCESS -> {
                        // Success marks the owner as completed through AlibabaAuthSheet before the
                        // Success result is set and the activity finishes.
                        AlibabaAuthSheet.markAuthCompleted(this, owner)
                        this.result = ConnectorAuthCoordinator.AuthorizationResult.Success(null)
                        finish()
                    }

                    ConnectorCallbackPageStatus.FAILED -> {
                        failAuthorization(R.string.sdk_work_alibaba_auth_status_not_authorized)
                    }

                    ConnectorCallbackPageStatus.PENDING -> {
                        if (attempts == 0) {
                            failAuthorization(R.string.sdk_work_binding_status_unconfirmed)
                            return@evaluateJavascript
                        }
                        // Shows the progress bar again while waiting, since onPageFinished hid it.
                        progressBar?.visibility = View.VISIBLE
                        // Check the callback page again after a short pause.
                        scope.launch {
                            delay(1_000)
                            resolveBindingCallback(owner, callbackUri, attempts - 1)
                        }
                    }
                }
            }
        }
    }

    /**
     * Confirmation continues only when all of these hold: no callback error is recorded, the
     * activity is not finishing, the owner is unchanged, the same Uri instance is still the
     * confirmation target, and the WebView still shows that URL.
     */
    private fun canConfirmBinding(owner: String, callbackUri: Uri): Boolean {
        return !bindingCallbackFailed &&
            !isFinishing &&
            bindingRepository.ownerKey() == owner &&
            confirmationUrl === callbackUri &&
            webView?.url == callbackUri.toString()
    }

    companion object {
        private const val EXTRA_BINDING_CALLBACK = "extra_binding_callback"
        private const val EXTRA_BINDING_OWNER = "extra_binding_owner"
        private const val EXTRA_BINDING_TARGET = "extra_binding_target"
        private const val EXTRA_URL = "extra_url"
        private const val TAG = "ConnectorBinding"

        // Reads the completion card's icon text and whether a detail text is present.
        private const val ALIBABA_COMPLETION_PAGE_SCRIPT =
            "(function() {\n" +
                "  var icon = document.querySelector('main.card > .head > .icon');\n" +
                "  var detail = document.querySelector('main.card > .detail');\n" +
                "  return [icon && icon.textContent.trim(), Boolean(detail && detail.textContent.trim())];\n" +
                "})()"

        /**
         * Only the owner and the optional target connector are set here. The URL and callback
         * extras are added later by loadBinding once a redirect has been validated.
         */
        fun createIntent(context: Context, owner: String, targetConnectorId: String?): Intent =
            Intent(context, AlibabaAuthWebActivity::class.java)
                .putExtra(EXTRA_BINDING_OWNER, owner)
                .putExtra(EXTRA_BINDING_TARGET, targetConnectorId)
    }
}
