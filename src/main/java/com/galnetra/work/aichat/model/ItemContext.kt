/*
 * Holds request, conversation and message ids plus a streaming flag for a chat item, and converts
 * them to and from a fastjson JSONObject under the same four keys.
 */
package com.galnetra.work.aichat.model

import com.alibaba.fastjson.JSONObject

/**
 * Chat item 上下文
 * conversationId: 当前会话 id
 * isStreaming: 是否处于流式生成中
 */
data class ItemContext(
    var requestId: String = "",
    var conversationId: String = "",
    var messageId: String = "",
    var isStreaming: Boolean = false,
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("requestId", requestId)
            put("conversationId", conversationId)
            put("messageId", messageId)
            put("isStreaming", isStreaming)
        }
    }

    companion object {
        /**
         * A null json or any missing key falls back to an empty string or false, so fromJson
         * always returns a fully populated instance.
         */
        fun fromJson(json: JSONObject?): ItemContext {
            return ItemContext(
                requestId = json?.getString("requestId").orEmpty(),
                conversationId = json?.getString("conversationId").orEmpty(),
                messageId = json?.getString("messageId").orEmpty(),
                isStreaming = json?.getBooleanValue("isStreaming") ?: false,
            )
        }
    }
}
