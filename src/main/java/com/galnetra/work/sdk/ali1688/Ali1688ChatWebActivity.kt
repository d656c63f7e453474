/*
 * Runs a chat page in a WebView that gets a fresh, randomly named browsing profile on each launch,
 * so its cookies stay apart from other launches. A launch arrives through createIntent and is
 * accepted only while Ali1688Chat.isCurrent agrees on its revision, owner and gateway host. The
 * companion keeps a weak reference to the newest instance, and opening a new one closes the older
 * one. Before the entry URL loads, the code first expires cookie2 on the gateway authorize path
 * and then writes the cached token there, each step in an async callback. Closing expires the
 * cookie again, and onDestroy tears down the WebView and deletes the profile.
 */
package com.galnetra.work.sdk.ali1688

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.galnetra.android.app.R

import java.lang.ref.WeakReference
import java.util.UUID

import unnamed.AccioDPLToast

/**
 * Hosts the 1688 chat in a WebView whose cookies live in a profile of its own.
 */
class Ali1688ChatWebActivity : Activity() {
    /**
     * Stays -1 when the extra is missing; closeOlderActivity compares it with `<`, so a newer
     * launch can replace this instance.
     */
    private var revision = -1L
    private lateinit var owner: String
    private lateinit var gatewayHost: String
    /**
     * Stays null until profile setup succeeds and is reset in onDestroy, which is why
     * clearSessionCookie reaches it through a safe call.
     */
    private var profileCookies: CookieManager? = null
    private lateinit var webView: WebView
    /**
     * Kept so onDestroy can delete this launch's profile from ProfileStore.
     */
    private var profileName: String? = null

    /**
     * The init check covers instances whose onCreate returned before webView was assigned; the
     * cookie is expired before finish so the token does not outlive the screen.
     */
    private fun close() {
        if (::webView.isInitialized) {
            webView.stopLoading()
        }
        clearSessionCookie()
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        close()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any missing extra finishes quietly, with no toast.
        val entryUrl = intent.getStringExtra(EXTRA_ENTRY_URL) ?: run {
            finish(); return
        }
        owner = intent.getStringExtra(EXTRA_OWNER) ?: run { finish(); return }
        gatewayHost = intent.getStringExtra(EXTRA_GATEWAY_HOST) ?: run { finish(); return }
        revision = intent.getLongExtra(EXTRA_REVISION, -1L)
        // A launch whose revision, owner or host no longer matches is dropped before any UI is
        // built.
        if (!Ali1688Chat.isCurrent(revision, owner, gatewayHost)) {
            finish(); return
        }
        // A check that throws counts as unsupported, so the isolated profile is a hard
        // requirement.
        val isolatedLoginSupported = runCatching {
            WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)
        }.getOrDefault(false)
        if (!isolatedLoginSupported) {
            failOpening("profile_unsupported")
            return
        }
        // The older instance is closed first; its clearSessionCookie still finds itself registered
        // and clears the slot, then this one takes it.
        activeActivity.get()?.close()
        activeActivity = WeakReference(this)
        setContentView(R.layout.activity_ali1688_chat)
        findViewById<View>(R.id.ali1688_chat_close).setOnClickListener { close() }
        val progress = findViewById<View>(R.id.ali1688_chat_progress)
        webView = findViewById(R.id.ali1688_chat_web)
        val profile = "accio-1688-chat-${UUID.randomUUID()}"
        profileName = profile
        // The profile is set before the WebView loads anything or has its settings changed, and
        // any failure here aborts the launch.
        val cookies = try {
            WebViewCompat.setProfile(webView, profile)
            WebViewCompat.getProfile(webView).cookieManager
        } catch (e: Exception) {
            failOpening("profile_setup_failed")
            return
        }
        // Throws if the profile returns no cookie manager.
        profileCookies = cookies!!
        cookies.acceptThirdPartyCookies(webView)
        // Keeps WebView state out of the saved instance state.
        webView.isSaveEnabled = false
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // The bar stays visible until progress reaches 100.
                progress.visibility = if (newProgress < 100) View.VISIBLE else View.INVISIBLE
            }

            override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                // Lines from H5_FAILURE_OBSERVER arrive as warnings made of the prefix plus an
                // uppercase code.
                if (message.message().startsWith(H5_FAILURE_PREFIX)) {
                    message.message().removePrefix(H5_FAILURE_PREFIX).matches(Regex(""))
                }
                message.message().contains("Content Security Policy", ignoreCase = true)
                return super.onConsoleMessage(message)
            }
        }
        webView.webViewClient = object : WebViewClient() {
            // Returning true cancels the load: main-frame navigations are blocked unless they use
            // https, while subframe loads always pass.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                request.isForMainFrame && request.url.scheme != "https"

            // The legacy overload has no frame information, so it blocks every non-https URL.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                Uri.parse(url).scheme != "https"

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                response: WebResourceResponse
            ) {
                if (request.isForMainFrame) {
                    response.statusCode
                    request.url.toString().logSanitizedUrl()
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                if (request.isForMainFrame) {
                    error.errorCode
                    request.url.toString().logSanitizedUrl()
                }
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                url.logSanitizedUrl()
                logAuthorizationCookieCount(url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                url.logSanitizedUrl()
                logSiteLoginState(url)
            }
        }
        // The observer is added only where document-start scripts are supported, and registration
        // errors are ignored.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            runCatching {
                WebViewCompat.addDocumentStartJavaScript(webView, H5_FAILURE_OBSERVER, setOf(""))
            }
        }
        val authorizationUrl = "https://$gatewayHost/idp/authorize"
        // The write order is expire, then install, then load. Each callback checks isActive again,
        // because the activity may have finished or been replaced while the async write ran.
        cookies.setCookie(authorizationUrl, EXPIRED_COOKIE) expired@{
            if (!isActive()) return@expired
            // Without a cached token there is nothing to sign in with, so the screen closes.
            val token = Ali1688Chat.getCachedToken(revision, owner, gatewayHost)
            if (token == null) {
                close()
                return@expired
            }
            // The attributes limit the token to https requests under /idp/authorize and keep it
            // away from page scripts.
            cookies.setCookie(
                authorizationUrl,
                "cookie2=$token; $COOKIE_ATTRIBUTES"
            ) cookie@{ tokenInstalled ->
                if (!isActive()) return@cookie
                // False means the cookie store rejected the token.
                if (!tokenInstalled) {
                    AccioDPLToast.showText(this, getString(R.string.sdk_work_error_unknown))
                    close()
                    return@cookie
                }
                // The revision may have moved on during the two async writes, so currency is
                // checked once more before loading.
                if (!Ali1688Chat.isCurrent(revision, owner, gatewayHost)) {
                    close()
                    return@cookie
                }
                webView.loadUrl(entryUrl)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning to a screen whose session has been superseded closes it; the isFinishing check
        // avoids closing twice.
        if (!isFinishing && !Ali1688Chat.isCurrent(revision, owner, gatewayHost)) close()
    }

    override fun onDestroy() {
        // The cookie is expired while profileCookies is still set, because the field is nulled
        // further down.
        clearSessionCookie()
        if (::webView.isInitialized) {
            webView.stopLoading()
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }
        profileCookies = null
        // The profile is deleted only after its WebView is destroyed, and errors from deletion are
        // ignored.
        profileName?.let { name -> runCatching { ProfileStore.getInstance().deleteProfile(name) } }
        profileName = null
        super.onDestroy()
    }

    private fun clearSessionCookie() {
        // The slot is cleared only when this instance holds it, so a closing older instance never
        // unregisters its replacement.
        if (activeActivity.get() === this) activeActivity.clear()
        // If onCreate returned before gatewayHost was set, there is no cookie to expire.
        if (!::gatewayHost.isInitialized) return
        profileCookies?.setCookie(
            "https://$gatewayHost/idp/authorize",
            EXPIRED_COOKIE
        )
    }

    /**
     * Shows the generic error and finishes; the stage value is not used.
     */
    private fun failOpening(@Suppress("UNUSED_PARAMETER") stage: String) {
        AccioDPLToast.showText(this, getString(R.string.sdk_work_error_unknown))
        finish()
    }

    /**
     * Requiring this instance to still be registered stops callbacks that were pending for a
     * replaced instance.
     */
    private fun isActive(): Boolean = !isFinishing && !isDestroyed && activeActivity.get() === this

    /**
     * Acts only on https URLs on the gateway host whose path is the authorize or
     * authorize/complete path, and counts entries named cookie2 by the text before '='.
     */
    private fun logAuthorizationCookieCount(url: String?) {
        val uri = url?.let(Uri::parse) ?: return
        if (uri.scheme != "https" || uri.host != gatewayHost ||
            uri.path !in listOf(AUTHORIZE_PATH, "/idp/authorize/complete")
        ) return
        val count = (profileCookies?.getCookie(url) ?: "")
            .split(*charArrayOf())
            .count { it.substringBefore('=').trim() == "cookie2" }
        url.logSanitizedUrl()
    }

    private fun logSiteLoginState(url: String?) {
        val uri = url?.let(Uri::parse) ?: return
        if (uri.scheme != "https" || uri.host !in setOf("", "")) return
        val cookies = profileCookies ?: return
        // Each cookie entry becomes name to value, split at the first '='. An entry without '='
        // gets an empty value, and a repeated name keeps the last value.
        fun values(siteUrl: String) = (cookies.getCookie(siteUrl) ?: "").split(*charArrayOf())
            .associate { it.trim().substringBefore('=') to it.substringAfter('=', "").trim() }
        val siteValues = values("")
        val otherSiteValues = values("")
        val globalValue = siteValues["__cn_logon__"]
        globalValue?.takeIf { it == "true" || it == "false" }
        url.logSanitizedUrl()
        siteValues[""]?.isNotBlank()
        otherSiteValues[""]?.isNotBlank()
    }

    companion object {
        private const val TAG = ""
        private const val EXTRA_ENTRY_URL = "ali1688ChatEntry"
        private const val EXTRA_OWNER = "ali1688ChatOwner"
        private const val EXTRA_GATEWAY_HOST = "ali1688ChatGateway"
        private const val EXTRA_REVISION = "ali1688ChatRevision"

        private const val AUTHORIZE_PATH = "/idp/authorize"
        private const val CHAT_PAGE = "https://air.1688.com/app/mobile-group/chat-universal-page/pages/index/index.html"
        /**
         * The same attributes serve both the install and the expiry, so the Max-Age=0 cookie
         * matches and replaces the token: "cookie2=; Max-Age=0; Path=/idp/authorize; Secure;
         * HttpOnly; SameSite=Lax".
         */
        private const val COOKIE_ATTRIBUTES = "Path=$AUTHORIZE_PATH; Secure; HttpOnly; SameSite=Lax"
        private const val EXPIRED_COOKIE = "cookie2=; Max-Age=0; $COOKIE_ATTRIBUTES"
        private const val H5_FAILURE_PREFIX = "Accio1688H5Failure:"
        /**
         * For each unhandled rejection whose reason has an array ret, the script takes each
         * string's text before '::'. If that text is one uppercase letter followed by up to 79
         * uppercase letters, digits or underscores, it is warned with the prefix. For example
         * "AB_1::x" produces "Accio1688H5Failure:AB_1".
         */
        private const val H5_FAILURE_OBSERVER = """window.addEventListener('unhandledrejection', function(event) {
    var reason = event.reason;
    var ret = reason && reason.ret;
    if (!Array.isArray(ret)) return;
    ret.forEach(function(value) {
        if (typeof value !== 'string') return;
        var code = value.split('::')[0];
        if (/^[A-Z][A-Z0-9_]{0,79}$/.test(code)) {
            console.warn('$H5_FAILURE_PREFIX' + code);
        }
    });
});"""

        /**
         * A weak reference, so the companion never keeps a destroyed activity alive; it holds the
         * most recently opened instance.
         */
        private var activeActivity: WeakReference<Ali1688ChatWebActivity?> = WeakReference(null)

        /**
         * Builds the chat page URL, adding itemId only when offerId is non-null. That URL becomes
         * the encoded returnUrl of a ucccheck URL, whose host depends on isPreRelease.
         */
        fun buildCheckUrl(isPreRelease: Boolean, loginId: String, offerId: String?): String {
            val host = if (isPreRelease) "" else "member.1688.com"
            val chatUrl = Uri.parse(CHAT_PAGE).buildUpon()
                .appendQueryParameter("appkey", "")
                .appendQueryParameter("", "11152")
                .appendQueryParameter("targetType", "8")
                .appendQueryParameter("targetId", loginId)
                .apply {
                    offerId?.let { appendQueryParameter("itemId", it) }
                }
                .build()
            return Uri.parse("https://$host/auth/ucccheck").buildUpon()
                .appendQueryParameter("type", "accio")
                .appendQueryParameter("returnUrl", chatUrl.toString())
                .build()
                .toString()
        }

        /**
         * Only an instance with a strictly lower revision is closed; an equal or newer one stays
         * open.
         */
        fun closeOlderActivity(revision: Long) {
            activeActivity.get()?.takeIf { it.revision < revision }?.close()
        }

        /**
         * The extras written here are the ones onCreate reads and requires.
         */
        fun createIntent(
            context: Context,
            chatUrl: String,
            owner: String,
            gatewayHost: String,
            revision: Long
        ): Intent {
            return Intent(context, Ali1688ChatWebActivity::class.java)
                .putExtra(EXTRA_ENTRY_URL, chatUrl)
                .putExtra(EXTRA_OWNER, owner)
                .putExtra(EXTRA_GATEWAY_HOST, gatewayHost)
                .putExtra(EXTRA_REVISION, revision)
        }

        private fun String?.logSanitizedUrl(): String {
            fun String?.sanitize(): String = this?.let(Uri::parse)?.let { uri ->
                StringBuilder()
                    .append(uri.host.orEmpty())
                    .append(uri.path.orEmpty())
                    .toString()
            } ?: "unknown"
            return sanitize()
        }
    }
}
