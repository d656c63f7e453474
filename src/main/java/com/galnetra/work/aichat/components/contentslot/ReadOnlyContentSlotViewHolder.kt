/*
 * Shows a slot item's page in a WebView that takes no touch input, with a read-only label below
 * it, and passes messages both ways. Native-to-page messages go through postToWeb, which fires a
 * synthetic message event. In the page, an injected script sends postMessage calls whose type
 * starts with "ui/" to window.prompt under the tag "accio-slot". onJsPrompt catches these and
 * hands them to handleMessage. Ready and resize messages are handled here; other types go out
 * through dispatch, and replies come back through onResponse. onBind creates the WebView once per
 * holder, and onRecycle destroys it.
 */
package com.galnetra.work.aichat.components.contentslot

import android.alibaba.support.analytics.PageTrackInfo
import android.annotation.SuppressLint
import android.content.res.Configuration
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.os.ConfigurationCompat

import com.galnetra.android.app.R
import com.alibaba.fastjson.JSON

import unnamed.BindableViewHolder
import unnamed.ContentSlotEvent
import unnamed.RpcResponder
import unnamed.SlotItemVariant
import unnamed.dipToPx
import unnamed.getColorCompat

// 只读的 Content Slot：在 WebView 中渲染，页面发出的 ui/ 消息经 window.prompt 桥接回原生
@SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
class ReadOnlyContentSlotViewHolder(
    private val root: LinearLayout,
    page: PageTrackInfo,
    private val dispatch: ((RpcResponder) -> Unit)?
) : BindableViewHolder<SlotItemVariant>(root, page) {

    /**
     * Created lazily in onBind and set to null on recycle or on a main-frame load error, so the
     * next bind builds a new one.
     */
    private var webView: WebView? = null
    private var model2: SlotItemVariant? = null
    /**
     * The URL last given to loadUrl. Its host is the only one accepted for prompt messages and
     * in-frame navigation.
     */
    private var loadedUrl: String? = null
    /**
     * Always returns true, so the listener consumes every touch and the page never receives any.
     */
    private fun consumeTouch(v: View?, event: MotionEvent?) = true

    private fun onResponse(yz: SlotItemVariant, response: Map<String, Any?>): Unit {
        // Drops replies that arrive after the holder has been rebound to another item, matched by
        // slotItemId.
        if (model2?.slotItemId == yz.slotItemId) {
            postToWeb(response)
        }
    }

    override fun onRecycle() {
        model2 = null
        // Clearing loadedUrl makes the next onBind load the URL again into the new WebView.
        loadedUrl = null
        webView?.stopLoading()
        webView?.destroy()
        webView = null
        root.removeAllViews()
    }

    private fun buildContext(): Map<String, Any?> {
        return mapOf(
            "readOnly" to true,
            "refCardIds" to emptyList<String>(),
            "locale" to ConfigurationCompat.getLocales(root.resources.configuration)[0]?.toLanguageTag(),
            "conversationId" to model2?.itemContext?.conversationId,
            "requestId" to model2?.itemContext?.requestId,
        )
    }

    private fun isDarkMode(): Boolean {
        return (root.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    private fun sendInitMessage() {
        val message = mapOf(
            "type" to "ui/initialize",
            "payload" to model2?.props?.get("payload"),
            "peerRenderers" to emptyList<String>(),
            "isDark" to isDarkMode(),
            "context" to buildContext()
        )
        postToWeb(message)
    }

    override fun onBind(model: SlotItemVariant) {
        model2 = model
        if (webView == null) {
            // Removes any error text left by onReceivedError before the new WebView and label are
            // added.
            root.removeAllViews()
            webView = WebView(root.context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                settings.setSupportMultipleWindows(false)
                setOnTouchListener { v: View, event: MotionEvent -> consumeTouch(v, event) }
                webChromeClient = object : WebChromeClient() {
                    override fun onJsPrompt(
                        view: WebView?,
                        url: String?,
                        message: String?,
                        defaultValue: String?,
                        result: JsPromptResult?
                    ): Boolean {
                        // Only prompts tagged "accio-slot" from a page on loadedUrl's host are
                        // taken over. Any other prompt returns false and gets default handling.
                        if (message == "accio-slot" && Uri.parse(url ?: "").host == Uri.parse(loadedUrl ?: "").host) {
                            // Confirming with an empty string lets the page's prompt call return
                            // at once; bridge messages expect no value back.
                            result?.confirm("")
                            // If the JSON is malformed, this gives null and the message is
                            // dropped.
                            val data = runCatching { JSON.parseObject(defaultValue)?.innerMap }.getOrNull()
                            data?.let { handleMessage(it) }
                            return true
                        }
                        return false
                    }
                }
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String?) {
                        // Ignores pages finishing in a WebView that has already been replaced, or
                        // after an error has cleared loadedUrl. A window flag in the script keeps
                        // the bridge from being installed twice on the same page.
                        if (view === webView && loadedUrl != null) {
                            view.evaluateJavascript("""(function(){
  if(window.__accioSlotBridge)return; window.__accioSlotBridge=true;
  var original=window.postMessage;
  window.postMessage=function(m,t,x){
    if(m&&typeof m.type==='string'&&m.type.indexOf('ui/')===0){window.prompt('accio-slot',JSON.stringify(m));return;}
    return original.call(window,m,t,x);
  };
})();""", null)
                            sendInitMessage()
                        }
                    }

                    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                        if (request.isForMainFrame && view === webView) {
                            // The failed WebView is torn down, and the error text goes in at index
                            // 0, above the read-only label. Setting webView to null makes the next
                            // bind build a fresh one.
                            root.removeView(view)
                            view.destroy()
                            webView = null
                            loadedUrl = null
                            root.addView(
                                TextView(root.context).apply {
                                    setText(R.string.work_1688_slot_load_failed)
                                    setPadding(16, 16, 16, 16)
                                },
                                0
                            )
                        }
                    }

                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        val uri = request.url
                        // Lets the WebView load only main-frame https requests to loadedUrl's host
                        // that have no user gesture. Everything else is blocked; a tapped link,
                        // for example, never navigates.
                        return !(request.isForMainFrame
                            && !request.hasGesture()
                            && uri.scheme == "https"
                            && uri.host == Uri.parse(loadedUrl ?: "").host)
                    }
                }
                val styles = model.props["styles"] as? Map<*, *>
                // Reads the height in dp from styles.height, so "320" gives 320. A missing value
                // becomes the text "null", which does not parse, and anything outside (0, 4000]
                // also falls back to 500.
                val height = (styles?.get("height")).toString().toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 && it <= 4000 } ?: 500.0
                root.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dipToPx(root.context, height.toInt())))
            }
            root.addView(
                TextView(root.context).apply {
                    setText(R.string.work_1688_slot_read_only)
                    textSize = 12f
                    setTextColor(root.context.getColorCompat(R.color.work_on_secondary))
                }
            )
        }
        // A new URL loads the page, and the init message is sent from onPageFinished. The same URL
        // reuses the loaded page and sends init, theme and context again without reloading.
        if (loadedUrl != model.url) {
            loadedUrl = model.url
            webView?.loadUrl(model.url)
        } else {
            sendInitMessage()
            postToWeb(mapOf("type" to "ui/theme", "isDark" to isDarkMode()))
            postToWeb(mapOf("type" to "ui/context-update", "context" to buildContext()))
        }
    }

    private fun handleMessage(body: Map<String, Any?>) {
        // Messages that arrive while no item is bound are ignored.
        val item: SlotItemVariant = model2 ?: return
        when (body["type"]) {
            "ui/ready" -> sendInitMessage()
            "ui/resize" -> {
                // For example, 250.7 gives 250 dp, and values that are non-numeric or out of range
                // are ignored. coerceAtLeast(1) keeps 0.5 from truncating to a zero height.
                val h = (body["height"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it > 0 && it <= 4000 }
                if (h != null) {
                    webView?.let {
                        val lp = it.layoutParams
                        lp.height = dipToPx(root.context, h.toInt().coerceAtLeast(1))
                        it.layoutParams = lp
                    }
                }
            }
            else -> {
                val responder: RpcResponder = RpcResponder(
                    ContentSlotEvent(
                        body,
                        item.slotItemId,
                        item.itemContext,
                        true,
                    ),
                    { onResponse(item, it) },
                )
                // With no dispatch handler, the responder is answered directly with false and an
                // unsupported reason.
                dispatch?.invoke(responder)
                    ?: responder.respond(false, "unsupported-on-mobile-read-only")
            }
        }
    }

    private fun postToWeb(message: Map<String, Any?>) {
        // The message is encoded twice. The first call makes JSON text and the second wraps it as
        // a quoted JavaScript string literal. JSON.parse in the script turns it back into an
        // object, so {"type":"ui/theme"} is embedded as "{\"type\":\"ui/theme\"}".
        val body = JSON.toJSONString(JSON.toJSONString(message))
        webView?.evaluateJavascript(
            "window.dispatchEvent(new MessageEvent('message',{data:JSON.parse(${body}),source:window}));",
            null
        )
    }
}
