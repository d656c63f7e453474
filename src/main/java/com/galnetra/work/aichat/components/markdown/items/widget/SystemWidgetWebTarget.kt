/*
 * Adapts a system WebView to WidgetWebTarget by forwarding each call straight to it.
 */
package com.galnetra.work.aichat.components.markdown.items.widget

import android.view.View
import android.webkit.WebView

/**
 * WidgetWebTarget 的实现，使用标准 android.webkit.WebView，直接委托到底层 WebView。
 */
class SystemWidgetWebTarget(val webView: WebView) : WidgetWebTarget {

  override val view: View
    get() = webView

  override fun configureZoom(enabled: Boolean) {
    runCatching {
      val settings = webView.settings
      settings.setSupportZoom(enabled)
      settings.builtInZoomControls = enabled
      // Zoom controls stay hidden even when zoom is on, and runCatching swallows any failure while
      // the settings are changed.
      settings.displayZoomControls = false
    }
  }

  override fun evaluateJavascript(script: String, onResult: (String?) -> Unit) {
    webView.evaluateJavascript(script) { onResult(it) }
  }

  /**
   * Always returns true; onComplete runs once the WebView has drawn the frame for this request.
   */
  override fun requestVisualState(onComplete: () -> Unit): Boolean {
    webView.postVisualStateCallback(System.nanoTime(), object : WebView.VisualStateCallback() {
      override fun onComplete(requestId: Long) {
        onComplete.invoke()
      }
    })
    return true
  }
}
