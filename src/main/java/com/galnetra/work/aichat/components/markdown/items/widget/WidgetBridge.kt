package com.galnetra.work.aichat.components.markdown.items.widget

import android.net.Uri
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import unnamed.ScrollPolicy

class WidgetBridge(private val listener: Listener) {

    interface Listener {
        fun onLink(href: String)
        fun onSendMessage(text: String)
        fun onResize(height: Int, frozen: Boolean)
        /**
         * Has an empty default body, so implementers may ignore viewport reports.
         */
        fun onViewportChanged(metrics: ScrollPolicy) {}
        fun onStyled()
        fun onReady()
    }

    companion object {
        const val TAG = "AccioWork-WidgetBridge"

        const val SCHEME = "accio-widget"
        const val SCHEME_PREFIX = "$SCHEME://"

        fun isWidgetUrl(url: String?): Boolean {
            return url != null && url.startsWith(SCHEME_PREFIX)
        }
    }

    /**
     * Returns false only for null or non-widget URLs, so the caller can handle those normally. Any
     * widget URL is consumed with true, even when data is missing or is not valid JSON.
     */
    fun handleUrl(url: String?): Boolean {
        if (url == null || !isWidgetUrl(url)) return false

        val data = try {
            Uri.parse(url).getQueryParameter("data") ?: return true
        } catch (e: Exception) {
            e.message
            return true
        }

        val json: JSONObject
        try {
            json = JSON.parseObject(data)
        } catch (e: Exception) {
            e.message
            return true
        }

        // A missing type stops here, and unknown types match no branch. Viewport values are
        // clamped to at least 0, so a scrollY of -12 arrives as 0.
        when (json.getString("type") ?: return true) {
            "widget:link" -> json.getString("href")?.let { listener.onLink(it) }
            "widget:sendMessage" -> json.getString("text")?.let { listener.onSendMessage(it) }
            "widget:resize" -> {
                val height = json.getIntValue("height")
                val frozen = json.getBooleanValue("frozen")
                listener.onResize(height, frozen)
            }
            "widget:viewport" -> listener.onViewportChanged(
                ScrollPolicy(
                    json.getFloatValue("contentWidth").coerceAtLeast(0f),
                    json.getFloatValue("contentHeight").coerceAtLeast(0f),
                    json.getFloatValue("viewportWidth").coerceAtLeast(0f),
                    json.getFloatValue("viewportHeight").coerceAtLeast(0f),
                    json.getFloatValue("scrollX").coerceAtLeast(0f),
                    json.getFloatValue("scrollY").coerceAtLeast(0f),
                )
            )
            "widget:styled" -> listener.onStyled()
            "widget:ready" -> listener.onReady()
        }

        return true
    }
}
