/*
 * Turns JSON string payloads from the web preview into typed Messages and forwards each one to a
 * Listener. dispatch uses parseMessage and silently drops a payload that fails to parse, has no
 * type or has an unknown type. As a result the listener only ever hears about the three recognised
 * message types.
 */
package com.galnetra.work.aichat.filepreview.web

import com.alibaba.fastjson.JSON

internal class WebDocPreviewBridge(
    private val listener: Listener,
) {
    sealed interface Message {
        data object Ready : Message
        data class Meta(val pages: Int, val sheets: Int) : Message
        data class Error(val message: String) : Message
    }

    interface Listener {
        fun onReady()
        fun onMeta(pages: Int, sheets: Int)
        fun onError(message: String)
    }

    fun dispatch(payload: String) {
        // Parse exceptions are swallowed, and a null message also ends dispatch without any
        // callback.
        val message = try {
            parseMessage(payload)
        } catch (exception: Exception) {
            exception.message
            return
        } ?: return

        when (message) {
            Message.Ready -> listener.onReady()
            is Message.Meta -> listener.onMeta(message.pages, message.sheets)
            is Message.Error -> listener.onError(message.message)
        }
    }

    /**
     * Example: {"type":"preview:meta","pages":3} yields Meta(3, 0), since getIntValue gives 0 for
     * a missing field. A missing error message becomes an empty string.
     */
    fun parseMessage(payload: String): Message? {
        val json = JSON.parseObject(payload) ?: return null
        val type = json.getString("type") ?: return null
        return when (type) {
            "preview:ready" -> Message.Ready
            "preview:meta" -> Message.Meta(
                pages = json.getIntValue("pages"),
                sheets = json.getIntValue("sheets"),
            )
            "preview:error" -> Message.Error(json.getString("message").orEmpty())
            else -> null
        }
    }

    companion object {
        const val TAG = "AccioWork-WebDocPreviewBridge"
    }
}
