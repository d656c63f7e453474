/*
 * Shows one chat widget as a card: a header with title, save and fullscreen actions above a pooled
 * WebView running a receiver page. bind() stores the widget's code, and pushContent() sends it
 * over JS as widget:update while streaming or widget:finalize once done, but only after jsReady is
 * set by onReady() or a reset callback. Until then, pendingSinceReady records that a push is owed.
 * attachHandle() must host a WebView before anything reaches JS, and detachWebView() or
 * releaseToPool() undo it. Bridge callbacks feed heights through WidgetHeightCache into the web
 * container and pass links and messages to the handlers.
 */
package com.galnetra.work.aichat.components.markdown.items.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.core.content.ContextCompat

import com.galnetra.android.app.R
import com.galnetra.work.aichat.components.markdown.ContentHeaderView
import com.alibaba.android.intl.hybrid.interfaces.IHybridWebViewBase
import com.alibaba.fastjson.JSONObject

import kotlin.jvm.JvmOverloads

import unnamed.HtmlSanitizer
import unnamed.HybridMessenger
import unnamed.ImagePermissionRequester
import unnamed.LoadingViewHelper
import unnamed.NestedScrollTouchHandler
import unnamed.PageTitleExtractor
import unnamed.ScrollPolicy
import unnamed.ThemeUtils
import unnamed.WidgetChatItem
import unnamed.WidgetPageTemplate

/**
 * Self-contained widget rendering View for use in ListAdapter bind().
 *
 * Hosts a pooled WebView that renders the widget through a receiver page and
 * syncs the widget content over a JS bridge.
 */
class WidgetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs), WidgetBridge.Listener {

    companion object {
        private const val TAG = "AccioWork-WidgetView"
        private const val HEADER_HEIGHT_DP = 40
        private const val BTN_ICON_DP = 20
        /**
         * Container height in dp before any resize arrives; at density 2.0 this is 160px.
         */
        private const val STREAMING_INITIAL_HEIGHT_DP = 80
    }

    // ── Callbacks ──────────────────────────────────────────────────────────
    var sendMessageHandler: ((String) -> Unit)? = null
    var linkHandler: ((String) -> Unit)? = null
    var heightHandler: ((Int) -> Unit)? = null  // notified with the new container height in pixels

    /**
     * Converts every dp constant here to pixels; at density 3.0 the 40dp header becomes 120px.
     */
    private val density = resources.displayMetrics.density

    // ── UI ─────────────────────────────────────────────────────────────────
    private val card: LinearLayout
    /**
     * Added after the card, so it draws over the card and its WebView; it takes no clicks, focus
     * or accessibility.
     */
    private val borderOverlay: View
    private val headerBar: ContentHeaderView
    private val saveIconView: ImageView
    private val fullscreenButton: ImageButton
    private val saveProgress: ProgressBar
    private val saveSlot: FrameLayout
    private val webContainer: WidgetWebContainer
    /**
     * Inner target found in the hosted view; null while nothing is hosted, which makes resets wait
     * and gives nested scrolling no target.
     */
    private var webTarget: WidgetWebTarget? = null
    /**
     * Set while a snapshot is running, so repeated taps on save start only one capture.
     */
    private var isCapturing = false

    // ── Widget state ───────────────────────────────────────────────────────
    private var currentWidgetId: String = ""
    private var currentCode: String = ""
    private var currentStreaming = false
    /**
     * True only after onReady or a reset callback; bind pushes content directly only when it is
     * set.
     */
    private var jsReady = false
    /**
     * True when content is owed to the receiver and must be pushed once it reports ready.
     */
    private var pendingSinceReady = false
    private val bridge = WidgetBridge(this)
    private val heightManager = WidgetHeightCache()
    /**
     * The lambda looks up webTarget on each call, so it follows attach and detach.
     */
    internal lateinit var nestedScrollController: NestedScrollTouchHandler

    /**
     * Pooled WebView currently hosted in this card; null when detached.
     */
    private var handle: WebViewPool.WebViewHandle? = null

    init {
        // ── Card container ─────────────────────────────────────────────
        card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundResource(R.drawable.bg_widget_card)
            // Clips children to the background outline, so the WebView follows the card's shape.
            clipToOutline = true
        }

        borderOverlay = View(context).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundResource(R.drawable.bg_widget_card)
            isClickable = false
            isFocusable = false
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        // ── Header ─────────────────────────────────────────────────────
        headerBar = ContentHeaderView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (HEADER_HEIGHT_DP * density).toInt(),
            )
            title = context.getString(R.string.work_widget_card_title)
        }

        saveIconView = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                (BTN_ICON_DP * density).toInt(), (BTN_ICON_DP * density).toInt(), Gravity.CENTER,
            )
            setImageResource(R.drawable.ic_content_save)
            imageTintList = ColorStateList.valueOf(
                ContextCompat.getColor(context, R.color.accio_on_secondary),
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        fullscreenButton = headerBar.addAction(
            R.drawable.ic_content_expand,
            context.getString(R.string.work_widget_preview_title),
        ) { handleFullscreen() }

        saveProgress = LoadingViewHelper.createSpinner(
            context,
            (BTN_ICON_DP * density).toInt(),
        ).apply {
            layoutParams = FrameLayout.LayoutParams(
                (BTN_ICON_DP * density).toInt(),
                (BTN_ICON_DP * density).toInt(),
                Gravity.CENTER,
            )
        }
        // Icon and spinner are stacked in one slot; setSaveLoading switches which one shows.
        saveSlot = FrameLayout(context).apply {
            isClickable = true; isFocusable = true; contentDescription = context.getString(R.string.work_widget_save_action)
            setOnClickListener { handleSave() }
            addView(saveIconView)
            addView(saveProgress)
        }
        // Starts at the streaming height with 4dp padding on each side; applyHeightCssPx later
        // replaces the layout height.
        webContainer = WidgetWebContainer(context, this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (STREAMING_INITIAL_HEIGHT_DP * density).toInt(),
            )
            setBackgroundColor(Color.TRANSPARENT)
            val webPadding = (4 * density).toInt()
            setPadding(webPadding, webPadding, webPadding, webPadding)
            clipChildren = true
            clipToPadding = true
        }
        nestedScrollController = NestedScrollTouchHandler(
            webContainer,
            ViewConfiguration.get(context).scaledTouchSlop,
        ) { webTarget?.view }
        // Index 0 puts save before the fullscreen action.
        headerBar.addActionView(saveSlot, 0)
        // Streaming starts first, so keep actions hidden until finalize payload arrives.
        saveSlot.visibility = GONE
        fullscreenButton.visibility = GONE

        // ── Assemble ───────────────────────────────────────────────────
        val divider = View(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                maxOf(1, (0.5f * density).toInt()),
            )
            setBackgroundColor(ContextCompat.getColor(context, R.color.work_outline_medium))
        }

        card.addView(headerBar)
        card.addView(divider)
        card.addView(webContainer)
        addView(card)
        addView(borderOverlay)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Header colour is set on each attach, not in init.
        headerBar.setBackgroundColor(ContextCompat.getColor(context, R.color.accio_surface_2))
    }

    private fun getHybridWebView(): IHybridWebViewBase? = handle?.webView

    // ── Public API ─────────────────────────────────────────────────────────

    /** Binds a widget item and pushes its content to the receiver once it is ready. */
    fun bind(item: WidgetChatItem) {
        // A reset is needed only when switching from an earlier widget while the receiver is
        // ready. For example, the first bind has an empty id, and a not-ready receiver will get a
        // fresh push later anyway.
        val widgetChanged = item.widgetId != currentWidgetId
        val needsReceiverReset = widgetChanged && currentWidgetId.isNotEmpty() && jsReady

        if (widgetChanged) {
            nestedScrollController.reset()
            heightManager.reset()
            // A stored height, if positive, sizes the container before the receiver reports one.
            val cached = WidgetHeightCache.getHeight(item.widgetId)
            if (cached > 0) applyHeightCssPx(cached)
        }
        currentWidgetId = item.widgetId
        currentCode = item.code
        currentStreaming = item.isStreaming

        headerBar.title =
            PageTitleExtractor.resolveName(item.title, item.code, context.getString(R.string.work_widget_card_title))
        // Both actions stay hidden while streaming and follow the same visibility.
        saveSlot.visibility = if (item.isStreaming) GONE else VISIBLE
        fullscreenButton.visibility = saveSlot.visibility

        if (needsReceiverReset) {
            // Another widget was shown in this WebView: reset the receiver before pushing the new one.
            resetReceiverThenPush()
        } else if (jsReady) {
            pushContent()
        } else {
            pendingSinceReady = true
        }
    }

    /**
     * Hosts the WebView of [h] in this card, releasing the previous handle,
     * and loads the receiver page if it isn't loaded yet.
     */
    internal fun attachHandle(h: WebViewPool.WebViewHandle) {
        val previous = handle
        // Re-attaching the same handle does nothing.
        if (previous == h) return
        // Detaching first removes the old view and clears this card's bridge before the pool can
        // hand the old handle out again.
        detachWebView()
        previous?.let { WebViewPool.release(it) }
        handle = h
        h.bridge = bridge
        val hybridWebView = h.webView
        // A view can have only one parent, so it leaves any earlier container first. Index 0 is
        // where hostedWebChild looks.
        hybridWebView.view?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            view.setBackgroundColor(Color.TRANSPARENT)
            webContainer.addView(view, 0, FrameLayout.LayoutParams(-1, -1))
            WidgetWebTarget.prepareView(view)
            configureHostedWebView(view)
        }
        // busy means the receiver page already finished loading, so it is reused. Content owed is
        // pushed via a reset, which clears whatever the page showed before.
        if (h.busy) {
            jsReady = true
            configureReceiver()
            sendTheme(ThemeUtils.isDarkMode())
            if (pendingSinceReady || currentCode.isNotEmpty()) resetReceiverThenPush()
        } else {
            // The page must load first; jsReady waits for onReady.
            jsReady = false
            hybridWebView.setWebViewLoadListener { isFinished, _ ->
                if (isFinished) h.busy = true
            }
            loadReceiver(hybridWebView)
        }
    }

    /** Removes the hosted WebView from this card without releasing its handle. */
    fun detachWebView() {
        // No-op when nothing is hosted.
        val h = handle ?: return
        // The bridge is cleared only if it is still this card's, so a handle taken by another card
        // keeps its bridge.
        if (h.bridge == bridge) h.bridge = null
        h.webView.view?.let { view -> webTarget = null; webContainer.removeView(view) }
        handle = null; jsReady = false; nestedScrollController.reset()
    }

    /**
     * Detaches, forgets the widget so the next bind counts as a first bind without reset, then
     * returns the handle to the pool.
     */
    fun releaseToPool() {
        val released = handle
        detachWebView()
        currentWidgetId = ""; currentCode = ""; pendingSinceReady = false
        released?.let { WebViewPool.release(it) }
    }

    internal val hasAttachedWebView: Boolean
        get() = handle != null

    private fun configureHostedWebView(view: View) {
        webTarget = WidgetWebTarget.findTarget(view)?.also { it.configureForWidget() }
    }

    // ── Receiver setup ─────────────────────────────────────────────────────

    private fun loadReceiver(webView: IHybridWebViewBase) {
        val html = WidgetPageTemplate.render(context, ThemeUtils.isDarkMode())
        // Empty HTML loads nothing, so jsReady stays false and pending content waits.
        if (html.isEmpty()) return
        (webView.view as? WebView)?.settings?.apply {
            // Turns off wide viewport and overview mode, so the page lays out at the WebView's own
            // width.
            useWideViewPort = false
            loadWithOverviewMode = false
        }
        // The page goes in as base64 data, with the UTF-8 charset given in the MIME type.
        val encoded = Base64.encodeToString(html.toByteArray(Charsets.UTF_8), Base64.NO_PADDING)
        webView.loadData(encoded, "text/html; charset=utf-8", "base64")
    }

    // ── JS config + content sync ───────────────────────────────────────────

    private fun configureReceiver() {
        // Sent before theme and content each time the receiver becomes ready or is reset.
        postToJs("widget:configure") {
            put("fitEnabled", true)
            put("fitMode", "closest")
            put("maxViewportHeight", 392)
        }
    }

    private fun pushContent() {
        // Without a WebView nothing is sent; this path does not set pendingSinceReady.
        if (getHybridWebView() == null) return
        // Streaming code goes through sanitize and finished code through stripDangerousTags; the
        // message type follows the same flag.
        val html = if (currentStreaming) {
            HtmlSanitizer.sanitize(currentCode)
        } else {
            HtmlSanitizer.stripDangerousTags(currentCode)
        }
        val type = if (currentStreaming) "widget:update" else "widget:finalize"
        postToJs(type) {
            put("html", html)
        }
    }

    private fun resetReceiverThenPush() {
        val h = handle
        val wv = webTarget
        // Without a handle or target, the push is only recorded as owed.
        if (h == null || wv == null) {
            pendingSinceReady = true
            return
        }
        // Not ready until the reset callback comes back from JS; it pushes the content.
        jsReady = false
        pendingSinceReady = true
        wv.evaluateJavascript(HybridMessenger.buildScript("widget:reset")) {
            // Drops the callback if the card was detached or given another handle while the reset
            // ran.
            if (handle != h) return@evaluateJavascript
            jsReady = true
            configureReceiver()
            sendTheme(ThemeUtils.isDarkMode())
            pendingSinceReady = false
            pushContent()
        }
    }

    // ── Message helpers ────────────────────────────────────────────────────

    private fun postToJs(type: String, build: JSONObject.() -> Unit = {}) {
        val target = getHybridWebView() ?: return
        HybridMessenger.postMessage(target, type, build)
    }

    private fun sendTheme(isDark: Boolean) {
        postToJs("widget:theme") { put("isDark", isDark) }
    }

    // ── Save & fullscreen ──────────────────────────────────────────────────

    private fun handleSave() {
        // Q is API 29; older versions ask for permission first.
        val androidVer = Build.VERSION.SDK_INT

        // Prevent duplicate capture from rapid taps
        if (isCapturing) return

        // Android 10+ (API 29): save without a permission request
        if (androidVer >= Build.VERSION_CODES.Q) {
            doSave()
            return
        }

        // Older versions: request the permission first
        val context = context
        // If the permission request throws, saving is still attempted.
        try {
            ImagePermissionRequester.requestPermissions(context) { doSave() }
        } catch (_: Throwable) {
            doSave()
        }
    }

    private fun doSave() {
        // Checked again because the permission callback may arrive after another save began.
        if (isCapturing) return
        val webView = webTarget?.view
        // Uses the WebView's width, or the container's width when no WebView is hosted.
        val w = webView?.width ?: webContainer.width
        setSaveLoading(true)
        WidgetSnapshotHelper.captureHtmlSnapshot(context, currentCode, w) { setSaveLoading(false) }
    }

    private fun handleFullscreen() {
        // Does nothing until some code has been bound.
        if (currentCode.isEmpty()) return
        WidgetFullscreenDialog(context, currentCode, linkHandler).show()
    }

    // ── WidgetBridge.Listener ──────────────────────────────────────────────

    override fun onReady() {
        // Same setup as the busy path in attachHandle, but it pushes directly, since a freshly
        // loaded page needs no reset.
        jsReady = true
        configureReceiver()
        sendTheme(ThemeUtils.isDarkMode())

        if (pendingSinceReady || currentCode.isNotEmpty()) {
            pendingSinceReady = false
            pushContent()
        }
    }

    override fun onResize(height: Int, frozen: Boolean) {
        // Heights are persisted only when not streaming; a null result leaves the container as it
        // is.
        val adjustedHeight = heightManager.updateHeight(
            rawHeight = height,
            frozenFlag = frozen,
            persist = !currentStreaming,
            widgetId = currentWidgetId,
        )
        if (adjustedHeight != null) {
            applyHeightCssPx(adjustedHeight)
        }
    }

    override fun onViewportChanged(metrics: ScrollPolicy) {
        nestedScrollController.policy = metrics
    }

    override fun onSendMessage(text: String) {
        sendMessageHandler?.invoke(text)
    }

    override fun onStyled() {
        // Asks the receiver to measure once it reports it has been styled.
        postToJs("widget:measure")
    }

    override fun onLink(href: String) {
        linkHandler?.invoke(href)
    }

    // ── Save state ─────────────────────────────────────────────────────────

    private fun setSaveLoading(loading: Boolean) {
        isCapturing = loading
        LoadingViewHelper.setLoading(loading, saveSlot, saveIconView, saveProgress)
    }

    // ── Height ─────────────────────────────────────────────────────────────

    /**
     * Apply a widget height in CSS pixels to the WebView container,
     * converted to physical pixels, and notify [heightHandler].
     */
    private fun applyHeightCssPx(cssPx: Int) {
        // Container padding, 8dp in total, goes into the pixel height.
        val heightPx = WidgetHeightCache.calcHeightPx(
            cssPx,
            density,
            webContainer.paddingTop + webContainer.paddingBottom,
        )
        val lp = webContainer.layoutParams
        // Layout is requested only when the height changes, but heightHandler is called every
        // time.
        if (lp != null && lp.height != heightPx) {
            lp.height = heightPx
            webContainer.layoutParams = lp
            requestLayout()
        }
        heightHandler?.invoke(heightPx)
    }

    /**
     * attachHandle inserts the WebView at index 0.
     */
    internal fun hostedWebChild(): View? {
        return if (webContainer.childCount > 0) webContainer.getChildAt(0) else null
    }
}
