package com.galnetra.work.aichat.filepreview.web

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream

/**
 * Shows an Office document (docx/xlsx/pptx) with the bundled web viewer. The viewer page is
 * served from the fixed preview origin ([WebDocPreviewOrigin]): its assets come from the app
 * assets, the document itself from [file], and the page reports back through bridge requests
 * ([WebDocPreviewBridge]). Nothing outside the preview origin is loaded.
 *
 * The listener hears exactly once: onRendered with the page/sheet counts, or onFailed.
 */
object WebDocPreviewHost {

    interface Listener {
        fun onRendered(pages: Int, sheets: Int)
        fun onFailed(reason: String)
    }

    class ViewHandle internal constructor(
        context: Context,
        private val file: File,
        private val kind: WebDocPreviewKind,
        private val listener: Listener,
    ) {
        private val appContext = context.applicationContext
        private val mainHandler = Handler(Looper.getMainLooper())
        private val webView = WebView(context)
        private var settled = false
        private var destroyed = false

        val container: View get() = webView

        private val bridge = WebDocPreviewBridge(object : WebDocPreviewBridge.Listener {
            override fun onReady() = Unit

            override fun onMeta(pages: Int, sheets: Int) {
                settle { listener.onRendered(pages, sheets) }
            }

            override fun onError(message: String) {
                settle { listener.onFailed(message) }
            }
        })

        init {
            configure()
            webView.loadUrl(WebDocPreviewOrigin.buildPreviewUrl(kind))
        }

        @SuppressLint("SetJavaScriptEnabled")
        private fun configure() {
            webView.settings.javaScriptEnabled = true
            webView.settings.allowFileAccess = false
            webView.settings.allowContentAccess = false
            webView.webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest,
                ): WebResourceResponse = serve(request.url.toString())

                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                    !WebDocPreviewOrigin.isPreviewUrl(request.url.toString())

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    if (request.isForMainFrame) {
                        settle { listener.onFailed("load_error:${error.errorCode}") }
                    }
                }
            }
        }

        private fun serve(url: String): WebResourceResponse =
            when (val resolved = WebDocPreviewOrigin.resolve(url)) {
                WebDocPreviewOrigin.Resolved.Doc ->
                    runCatching { response(200, "OK", DOC_MIME, FileInputStream(file)) }
                        .getOrElse { empty(404, "Not Found") }
                is WebDocPreviewOrigin.Resolved.Asset ->
                    runCatching { response(200, "OK", resolved.mimeType, appContext.assets.open(resolved.relPath)) }
                        .getOrElse { empty(404, "Not Found") }
                is WebDocPreviewOrigin.Resolved.Bridge -> {
                    // Requests arrive on a WebView worker thread; the listener runs on the main one.
                    mainHandler.post { if (!destroyed) bridge.dispatch(resolved.payload) }
                    empty(204, "No Content")
                }
                WebDocPreviewOrigin.Resolved.Rejected -> empty(403, "Forbidden")
            }

        private fun response(code: Int, reason: String, mime: String, data: java.io.InputStream) =
            WebResourceResponse(mime, "UTF-8", code, reason, mapOf("Access-Control-Allow-Origin" to WebDocPreviewOrigin.origin), data)

        private fun empty(code: Int, reason: String) =
            response(code, reason, "text/plain", ByteArrayInputStream(ByteArray(0)))

        private fun settle(report: () -> Unit) {
            if (settled || destroyed) return
            settled = true
            report()
        }

        /** Tears the viewer down at once; only call it outside the viewer's own callbacks. */
        fun runDestroyNow() {
            if (destroyed) return
            destroyed = true
            mainHandler.removeCallbacksAndMessages(null)
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.stopLoading()
            webView.destroy()
        }

        /** Marks the viewer gone now and tears it down on the next main-loop turn (safe from its callbacks). */
        fun runDestroyLater() {
            if (destroyed) return
            destroyed = true
            mainHandler.removeCallbacksAndMessages(null)
            mainHandler.post {
                (webView.parent as? ViewGroup)?.removeView(webView)
                webView.stopLoading()
                webView.destroy()
            }
        }

        private companion object {
            const val DOC_MIME = "application/octet-stream"
        }
    }

    fun createHost(context: Context, file: File, kind: WebDocPreviewKind, listener: Listener): ViewHandle =
        ViewHandle(context, file, kind, listener)
}
