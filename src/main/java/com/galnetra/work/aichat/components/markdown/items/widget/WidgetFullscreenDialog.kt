/*
 * Shows a widget's HTML code in a full-height bottom sheet, using a WebView borrowed from
 * WebViewPool and released on dismiss. Construction builds the layout and attaches the WebView. If
 * the pooled page is already loaded, it is set up at once; otherwise the widget template is
 * loaded, and setup waits for the page's ready message, which WidgetBridge delivers to this dialog
 * as its Listener. Setup sends fit settings, the theme and the sanitised code in that order, and
 * jsReady stops it from running twice. The header's save button captures a snapshot of the code,
 * and isCapturing blocks overlapping saves.
 */
package com.galnetra.work.aichat.components.markdown.items.widget

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galnetra.android.app.R
import com.alibaba.fastjson.JSONObject
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Locale
import unnamed.HtmlSanitizer
import unnamed.HybridMessenger
import unnamed.ImagePermissionRequester
import unnamed.LoadingViewHelper
import unnamed.ThemeUtils
import unnamed.WidgetPageTemplate
import unnamed.findActivity

/**
 * 全屏 Widget 预览 Dialog。
 *
 * 以 BottomSheetDialog 实现，从 [WebViewPool] 借用 WebView。
 */
class WidgetFullscreenDialog(
    context: Context,
    private val code: String,
    private val onLink: ((String) -> Unit)?,
) : BottomSheetDialog(context, R.style.BottomSheetDialogTheme), WidgetBridge.Listener {

    companion object {
        private const val TAG = "AccioWork-WidgetFullscreen"
    }

    private var isCapturing = false

    // ======================== WebView 状态 ========================

    private var handle: WebViewPool.WebViewHandle? = null
    /**
     * Set once the page can take messages; until then the layout listener ignores size changes.
     */
    private var jsReady = false
    /**
     * Container size at the last configure message, kept only so that non-forced repeats with the
     * same size can be dropped.
     */
    private var lastConfiguredWidth = 0
    private var lastConfiguredHeight = 0

    // ======================== UI Components ========================

    private val bridge = WidgetBridge(this)
    private val density = context.resources.displayMetrics.density

    private val webContainer = FrameLayout(context).apply {
        // Height 0 with weight 1 makes the WebView area take whatever vertical space the header
        // and divider leave.
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
        )
        setBackgroundColor(ContextCompat.getColor(context, R.color.accio_surface_1))
    }

    private val saveIconView: ImageView = ImageView(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            (24 * density).toInt(), (24 * density).toInt(), Gravity.CENTER
        )
        setImageResource(R.drawable.ic_content_save)
        imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(context, R.color.accio_on_secondary))
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    private val saveProgress: ProgressBar = LoadingViewHelper.createSpinner(
        context, (20 * density).toInt()
    ).apply {
        layoutParams = FrameLayout.LayoutParams(
            (20 * density).toInt(), (20 * density).toInt(), Gravity.CENTER
        )
    }

    /**
     * The icon and spinner are stacked, both centred, in this one slot; setSaveLoading passes both
     * to LoadingViewHelper.setLoading when the save state changes.
     */
    private val saveSlot: FrameLayout = FrameLayout(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            (40 * density).toInt(), (40 * density).toInt(),
            Gravity.END or Gravity.CENTER_VERTICAL
        ).apply { marginEnd = (8 * density).toInt() }
        isClickable = true
        isFocusable = true
        contentDescription = context.getString(R.string.work_widget_save_action)
        setOnClickListener { handleSave() }
        addView(saveIconView)
        addView(saveProgress)
    }

    // ======================== Init ========================

    init {
        // The fields above are initialised before this block, so buildContent and attachWebView
        // can already use saveSlot, webContainer and bridge.
        setContentView(buildContent())

        // Every dismiss returns the WebView to the pool; show covers the case where the dialog
        // never appears.
        setOnDismissListener { releaseWebView() }
        setOnShowListener { expandSheet() }

        // Reacts only after the page is ready and the container has a real size above 1px. A
        // changed size, for example 1080x2000 becoming 2000x1080, sends a non-forced configure,
        // which is still skipped if that size was the last one sent.
        webContainer.addOnLayoutChangeListener { _, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom ->
            val w = right - left
            val h = bottom - top
            if (jsReady && w > 1 && h > 1) {
                if (w != oldRight - oldLeft || h != oldBottom - oldTop) {
                    configureReceiver(false)
                }
            }
        }

        attachWebView()
    }

    /**
     * Runs on show, when the sheet view exists. It stretches the sheet to full height, expands it,
     * and turns off collapsing and dragging, so the preview stays open until back is pressed. It
     * returns quietly if the sheet view is not found.
     */
    private fun expandSheet() {
        val sheetView = findViewById<View>(com.galnetra.android.app.R.id.design_bottom_sheet)
            ?: return
        sheetView.layoutParams = sheetView.layoutParams?.apply {
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        val behavior = BottomSheetBehavior.from(sheetView)
        behavior.skipCollapsed = true
        behavior.isFitToContents = false
        behavior.isDraggable = false
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    // ======================== WebView Attach ========================

    private fun attachWebView() {
        // If the pool has nothing to lend, the dialog has no WebView, and every later postToJs
        // does nothing.
        val h = WebViewPool.acquire(context) ?: return
        handle = h
        h.bridge = bridge

        val view = h.webView?.view
        if (view != null) {
            (view.parent as? ViewGroup)?.removeView(view)
            // Transparent, so the container's surface colour shows behind the page.
            view.setBackgroundColor(0x00000000)
            WidgetWebTarget.prepareView(view)
            WidgetWebTarget.findTarget(view)?.configureForWidget(true)
            webContainer.addView(view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }

        // busy is set once the template has finished loading. A handle that comes back busy
        // already holds a loaded page, so setup runs now, in the same order as onReady.
        if (h.busy) {
            jsReady = true
            configureReceiver()
            sendTheme()
            pushFinalize()
        } else {
            // Marks the handle busy when loading reports finished, so a later borrower of this
            // WebView can skip reloading.
            h.webView?.setWebViewLoadListener { isFinished, _ ->
                if (isFinished) h.busy = true
            }
            // The template follows the current theme. An empty render leaves the WebView blank and
            // jsReady false, so no messages are sent.
            val html = WidgetPageTemplate.render(context, ThemeUtils.isDarkTheme())
            if (html.isEmpty()) return
            // The HTML is passed to loadData as Base64 UTF-8, which keeps characters such as # or
            // % in it from being read as URL syntax.
            h.webView?.loadData(
                Base64.encodeToString(
                    html.toByteArray(Charsets.UTF_8), Base64.NO_PADDING
                ),
                "text/html; charset=utf-8",
                "base64"
            )
        }
    }

    // ======================== UI ========================

    private fun buildContent(): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(ContextCompat.getColor(context, R.color.accio_surface_1))

            // Header bar: back arrow (left), title (center), save (right)
            addView(FrameLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (48 * density).toInt()
                )

                // Back arrow - left
                addView(ImageView(context).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        (48 * density).toInt(), (48 * density).toInt(),
                        Gravity.START or Gravity.CENTER_VERTICAL
                    )
                    setImageResource(R.drawable.ic_work_back_arrow)
                    imageTintList = ContextCompat.getColorStateList(
                        context, R.color.accio_on_primary)
                    val pad = (12 * density).toInt()
                    setPadding(pad, pad, pad, pad)
                    val outValue = TypedValue()
                    context.theme.resolveAttribute(
                        android.R.attr.selectableItemBackgroundBorderless, outValue, true)
                    setBackgroundResource(outValue.resourceId)
                    contentDescription = context.getString(R.string.work_cd_back)
                    setOnClickListener { dismiss() }
                })

                // Title - center
                addView(TextView(context).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER,
                    )
                    text = context.getString(R.string.work_widget_preview_title)
                    setTextColor(
                        ContextCompat.getColor(context, R.color.accio_on_primary)
                    )
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                    includeFontPadding = false
                })

                // Save slot - right
                addView(saveSlot)
            })

            // Divider
            addView(View(context).apply {
                // Half a dp rounded down, kept at least 1px. At density 1.5 this gives 0.75, which
                // becomes 0 and is raised to 1.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    maxOf(1, (0.5f * density).toInt())
                )
                setBackgroundColor(
                    ContextCompat.getColor(context, R.color.accio_outline_light_grey)
                )
            })

            addView(webContainer)

            // Makes the content at least the screen height in pixels, so the sheet fills the
            // display even before the page has drawn.
            minimumHeight = context.resources.displayMetrics.heightPixels
        }
    }

    // ======================== Bridge ========================

    private fun configureReceiver(force: Boolean = true) {
        // The message does not carry the size. Width and height are stored only to decide whether
        // a later non-forced call can be skipped. Forced calls, the default, always send.
        val w = webContainer.width
        val h = webContainer.height
        if (!force && w == lastConfiguredWidth && h == lastConfiguredHeight) return
        lastConfiguredWidth = w
        lastConfiguredHeight = h
        postToJs("widget:configure") {
            put("fitEnabled", true)
            put("fitMode", "contain")
            put("maxViewportHeight", 0)
        }
    }

    private fun doSave() {
        // Drops taps while a capture is running; setSaveLoading(false) in the capture callback
        // clears the flag.
        if (isCapturing) return
        val webView = handle?.webView?.view
        // The snapshot width is the WebView target's own width, or the container width when no
        // target is found. The capture gets the raw code and that width, not the live view.
        val snapWidth = WidgetWebTarget.findTarget(webView)?.view?.width ?: webContainer.width
        code.length
        val sw = snapWidth
        setSaveLoading(true)
        WidgetSnapshotHelper.captureHtmlSnapshot(
            context, code, sw
        ) {
            setSaveLoading(false)
        }
    }

    private fun handleSave() {
        val webView = handle?.webView?.view
        WidgetWebTarget.findTarget(webView)?.view?.width
        val sdk = Build.VERSION.SDK_INT
        code.length
        webContainer.width
        if (isCapturing) return
        // From API 29 the save runs directly. Older versions go through ImagePermissionRequester
        // first, and if that throws, the save is tried anyway.
        if (sdk >= 29) {
            doSave()
        } else {
            try {
                ImagePermissionRequester.requestPermissions(context) { doSave() }
            } catch (e: Throwable) {
                doSave()
            }
        }
    }

    /**
     * Does nothing when no handle or WebView is held, such as after release or when acquire
     * returned null.
     */
    private fun postToJs(type: String, build: JSONObject.() -> Unit = {}) {
        handle?.webView?.let { HybridMessenger.postMessage(it, type, build) }
    }

    private fun pushFinalize() {
        // The code goes through HtmlSanitizer.stripDangerousTags before it is sent as the finalize
        // payload.
        val sanitizedHtml = HtmlSanitizer.stripDangerousTags(code)
        postToJs("widget:finalize") { put("html", sanitizedHtml) }
    }

    /**
     * Undoes attachWebView: it detaches the bridge, turns zoom off, removes the view, clears the
     * handle and returns it to the pool. With no handle held it returns at once, so both dismiss
     * and show can call it.
     */
    private fun releaseWebView() {
        val h = handle ?: return
        // Clears the handle's bridge only if it is still this dialog's, so a bridge set by another
        // borrower is left alone.
        if (h.bridge === bridge) h.bridge = null
        val view = h.webView?.view
        if (view != null) {
            WidgetWebTarget.findTarget(view)?.configureZoom(false)
            webContainer.removeView(view)
        }
        handle = null
        WebViewPool.release(h)
    }

    private fun sendTheme() {
        postToJs("widget:theme") { put("isDark", ThemeUtils.isDarkTheme()) }
    }

    // ======================== State ========================

    /**
     * Save 操作的 loading 状态。
     */
    private fun setSaveLoading(loading: Boolean) {
        // The flag and the visible spinner change together, so the guards in handleSave and doSave
        // match what the user sees.
        isCapturing = loading
        LoadingViewHelper.setLoading(loading, saveSlot, saveIconView, saveProgress)
    }

    // ======================== WidgetBridge.Listener ========================

    override fun onLink(href: String) {
        // A given onLink callback takes every href unchanged. Otherwise a protocol-relative href
        // such as "//x" gets "https:" in front, and only http or https links, in any letter case,
        // are opened. Any exception from parsing or launching, such as no app being able to open
        // the link, is swallowed.
        if (onLink != null) onLink.invoke(href) else try {
                val uri = Uri.parse(
                    if (href.startsWith("//")) "https:$href" else href
                )
                val scheme = uri.scheme?.lowercase(Locale.ROOT)
                if (scheme == "http" || scheme == "https") {
                    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            } catch (e: Exception) {
                e.message
            }
    }

    /**
     * Messages and resize reports from the page are ignored, because the WebView already fills the
     * container whatever the content height.
     */
    override fun onSendMessage(text: String) {}
    override fun onResize(height: Int, frozen: Boolean) {}
    /**
     * Returns early on a second ready message, or when the busy branch of attachWebView has
     * already run setup.
     */
    override fun onReady() {
        if (jsReady) return
        jsReady = true
        configureReceiver()
        sendTheme()
        pushFinalize()
    }

    override fun onStyled() {
        // Ask the widget page to re-measure its content.
        postToJs("widget:measure")
    }

    // ======================== Lifecycle ========================

    override fun show() {
        // Shows the dialog only when the context resolves to an Activity that is neither finishing
        // nor destroyed. Otherwise the WebView acquired during init goes back to the pool right
        // away, because the dismiss path that normally releases it is not reached.
        val activity = context.findActivity()
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            super.show()
        } else {
            // No usable Activity: release the borrowed WebView.
            releaseWebView()
        }
    }
}
