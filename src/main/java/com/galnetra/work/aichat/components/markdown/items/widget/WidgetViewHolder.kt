package com.galnetra.work.aichat.components.markdown.items.widget

import android.alibaba.support.analytics.PageTrackInfo
import unnamed.BindableViewHolder
import unnamed.WidgetChatItem

/**
 * Bindable holder for a markdown `widget` item.
 *
 * On bind, a WebView is taken from [WebViewPool] when the underlying
 * [WidgetView] has none attached yet. [onRecycle] hands it back.
 */
internal class WidgetViewHolder(
    private val widgetView: WidgetView,
    pageTrackInfo: PageTrackInfo,
    private val onWidgetSendMessage: ((String) -> Unit)?,
    private val onWidgetLinkClick: ((String) -> Unit)?,
) : BindableViewHolder<WidgetChatItem>(widgetView, pageTrackInfo) {
    /**
     * Events pass through the holder, so a null callback simply drops them.
     */
    init {
        widgetView.sendMessageHandler = { dispatchSendMessage(it) }
        widgetView.linkHandler = { dispatchLinkClick(it) }
    }

    private fun dispatchSendMessage(text: String) {
        onWidgetSendMessage?.invoke(text)
    }

    private fun dispatchLinkClick(href: String) {
        onWidgetLinkClick?.invoke(href)
    }

    override fun onBind(model: WidgetChatItem) {
        // Runs before bind(). If no handle can be created, the model is still bound, just without
        // a pooled WebView.
        attachWebViewIfNeeded()
        widgetView.bind(model)
    }

    override fun onRecycle() {
        // Return the WebView to the pool so the next widget can reuse it.
        widgetView.releaseToPool()
    }

    private fun attachWebViewIfNeeded() {
        // A holder rebound without a recycle keeps its WebView instead of taking another from the
        // pool.
        if (widgetView.hasAttachedWebView) return
        val handle = WebViewPool.acquire(widgetView.context) ?: return
        widgetView.attachHandle(handle)
    }
}
