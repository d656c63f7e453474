/*
 * Forwards every navigation in a child WebView to the preview activity, then destroys that view.
 */
package com.galnetra.work.aichat.filepreview

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 子窗口（window.open）的 WebViewClient：拦下导航请求，转交父级并销毁自身。
 */
class ChildWindowViewClient(
    private val activity: FilePreviewActivity,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        activity.handleHtmlLink(request.url.toString())
        view.destroy()
        // True cancels the WebView's own load of the URL.
        return true
    }
}
