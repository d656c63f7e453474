/*
 * Models queued events either as raw JSON messages or as method-plus-payload row batch events,
 * each with a resend flag and a byte size. The companion builds row batch events from JSON, using
 * the whole record as the payload when it has no payload object.
 */
package com.galnetra.work.sdk.aichat.ws.seq

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

sealed class SeqEvent {
    abstract val msgResend: Boolean
    abstract val sizeBytes: Int

    data class Message(
        val rawJson: String,
        override val msgResend: Boolean = false,
    ) : SeqEvent() {
        /**
         * Size is the UTF-8 byte length of the raw JSON, computed once at construction.
         */
        override val sizeBytes: Int = rawJson.toByteArray().size
    }

    data class RowBatchEvent(
        val method: String,
        val payload: JSONObject,
        override val msgResend: Boolean = false,
        override val sizeBytes: Int = 0,
    ) : SeqEvent()

    companion object {
        fun fromJsonString(itemJson: String, msgResend: Boolean = false): RowBatchEvent {
            val item = JSON.parseObject(itemJson)
            // A missing method becomes an empty string.
            val method = item.getString("method") ?: ""
            // 没有 payload 字段时整条记录即为 payload
            val payload = item.getJSONObject("payload") ?: item
            val sizeBytes = itemJson.toByteArray().size
            return RowBatchEvent(method, payload, msgResend, sizeBytes)
        }

        /**
         * Unlike fromJsonString, this derives no size, so it stays zero unless the caller passes
         * one.
         */
        fun fromJsonObject(item: JSONObject, msgResend: Boolean = false, sizeBytes: Int = 0): RowBatchEvent {
            val method = item.getString("method") ?: ""
            val payload = item.getJSONObject("payload") ?: item
            return RowBatchEvent(method, payload, msgResend, sizeBytes)
        }
    }
}
