package com.galnetra.work.aichat.components.markdown.items.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alibaba.android.intl.hybrid.interfaces.HybridInterface
import com.alibaba.android.intl.hybrid.interfaces.IHybridWebViewBase
import java.util.ArrayDeque
import unnamed.HybridMessenger

/**
 * Process-wide cache of reusable WebView handles.
 *
 * URL interception is wired once per pooled WebView. The routing [WidgetBridge]
 * is held in the current borrower slot, so handing the WebView back to the pool
 * disconnects callbacks from the previous borrower.
 */
internal object WebViewPool {
    private const val LOG_TAG = "AccioWork-WidgetWebViewPool"

    // Maximum number of idle handles kept in the pool.
    private const val MAX_POOL_SIZE = 4

    // Time to wait for the JS-side `widget:reset` callback before destroying
    // a busy handle.
    private const val RELEASE_DELAY_MS = 2_000L

    /**
     * The timeout and the reset reply are both handled on the main looper.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    private val pool: ArrayDeque<WebViewHandle> = ArrayDeque()
    private var prewarmed: Boolean = false

    /**
     * Takes the oldest idle handle, otherwise creates one. Returns null only when creation fails.
     */
    fun acquire(context: Context): WebViewHandle? = pool.pollFirst() ?: createHandle(context)

    fun release(handle: WebViewHandle) {
        // Cleared first, so URLs intercepted during the reset reach no borrower.
        handle.bridge = null

        if (!handle.busy) {
            returnToPool(handle)
            return
        }

        // A busy handle has a live page. Send the reset script and return the
        // WebView once it answers; if no answer arrives within
        // RELEASE_DELAY_MS, destroy it instead.
        val target = WidgetWebTarget.findTarget(handle.webView.view) ?: run {
            // Without a web target no reset script can run, so the handle is destroyed instead of
            // pooled.
            destroyHandle(handle)
            return
        }

        // The timeout and the reset reply race, and whichever runs first wins. Both run on the
        // main looper, so a plain flag is enough.
        var done = false
        val timeout = Runnable {
            if (done) return@Runnable
            done = true
            destroyHandle(handle)
        }

        mainHandler.postDelayed(timeout, RELEASE_DELAY_MS)
        val script = HybridMessenger.buildScript("widget:reset")
        target.evaluateJavascript(script) {
            // Posted so the reply is ordered against the timeout on the main looper, whatever
            // thread it came from.
            mainHandler.post {
                if (done) return@post
                done = true
                mainHandler.removeCallbacks(timeout)
                returnToPool(handle)
            }
        }
    }

    private fun destroyHandle(handle: WebViewHandle) {
        // Destroy failures are swallowed. The handle is dropped either way.
        try {
            handle.webView.destroy()
        } catch (exception: Exception) {
            exception.message
        }
    }

    private fun returnToPool(handle: WebViewHandle) {
        // Beyond MAX_POOL_SIZE idle handles, extras are destroyed instead of kept.
        if (pool.size >= MAX_POOL_SIZE) {
            destroyHandle(handle)
            return
        }
        pool.offerLast(handle)
    }

    fun prewarm(context: Context) {
        if (prewarmed) return
        // Set before creating the handle, so prewarming happens at most once per process, even if
        // creation fails.
        prewarmed = true
        try {
            val handle = createHandle(context.applicationContext) ?: return
            pool.offerLast(handle)
        } catch (exception: Exception) {
            exception.message
        }
    }

    private fun createHandle(context: Context): WebViewHandle? =
        try {
            // Always built on the application context, so a pooled WebView never keeps an Activity
            // alive across borrowers.
            val hybridWebView =
                HybridInterface
                    .getInstance()
                    .newHybridWebView(context.applicationContext) ?: return null
            val handle = WebViewHandle(hybridWebView)
            // The interceptor is bound to the handle, not to a bridge. It is registered once per
            // WebView and follows each borrower through handle.bridge.
            hybridWebView.addUrlInterceptor(UrlInterceptor(handle))
            handle
        } catch (exception: Exception) {
            exception.message
            null
        }

    private class UrlInterceptor(
        private val handle: WebViewHandle,
    ) : IHybridWebViewBase.Interceptor {
        override fun intercept(
            ctx: Context,
            view: IHybridWebViewBase,
            url: String,
        ): Boolean {
            // Non-widget URLs fall through to default handling. Widget URLs are consumed even when
            // no borrower is set.
            if (!WidgetBridge.isWidgetUrl(url)) return false

            // Route to the current borrower's bridge, never to a captured one.
            // release() clears this field, so a URL arriving after release
            // is ignored.
            handle.bridge?.let { current ->
                mainHandler.post { current.handleUrl(url) }
            }
            return true
        }
    }

    class WebViewHandle(
        val webView: IHybridWebViewBase,
    ) {
        // Bridge that intercepted widget URLs are routed to; cleared on release.
        var bridge: WidgetBridge? = null

        // Whether the WebView holds page content that must be reset before reuse.
        var busy: Boolean = false
    }
}
