package com.galnetra.work.aichat.components.markdown.items.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import unnamed.HtmlSanitizer

/**
 * Renders widget HTML once in an off-screen web view of the given width and hands back a bitmap
 * of the whole page (null when rendering fails).
 */
internal object WidgetSnapshotCapture {
    // Time for layout and fonts after the page reports finished.
    private const val SETTLE_DELAY_MS = 300L
    private const val MAX_HEIGHT_PX = 8_000

    fun capture(
        context: Context,
        html: String,
        theme: String,
        viewportWidthPx: Int,
        backgroundColor: Int,
        onResult: (Bitmap?) -> Unit,
    ) {
        val webView = try {
            WebView(context)
        } catch (e: Exception) {
            onResult(null)
            return
        }
        webView.settings.javaScriptEnabled = true
        webView.setBackgroundColor(backgroundColor)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                view.postDelayed({ onResult(draw(view, viewportWidthPx, backgroundColor)) }, SETTLE_DELAY_MS)
            }
        }
        layout(webView, viewportWidthPx, 1)
        val page = "<!DOCTYPE html><html class=\"$theme\"><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head>" +
            "<body style=\"margin:0\">${HtmlSanitizer.stripDangerousTags(html)}</body></html>"
        webView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null)
    }

    private fun draw(webView: WebView, width: Int, backgroundColor: Int): Bitmap? =
        try {
            val density = webView.resources.displayMetrics.density
            val height = (webView.contentHeight * density).toInt().coerceIn(1, MAX_HEIGHT_PX)
            layout(webView, width, height)
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bitmap ->
                val canvas = Canvas(bitmap)
                canvas.drawColor(backgroundColor)
                webView.draw(canvas)
            }
        } catch (e: Throwable) {
            null
        } finally {
            webView.destroy()
        }

    private fun layout(view: View, width: Int, height: Int) {
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
        )
        view.layout(0, 0, width, height)
    }
}
