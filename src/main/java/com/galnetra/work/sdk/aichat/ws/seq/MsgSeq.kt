/*
 * Holds a message sequence key made of a request id and a positive number, and converts between it
 * and its "requestId#seq" text. parse(toKey(id, n)) returns the same value for any n > 0 when id
 * has no '#'.
 */
package com.galnetra.work.sdk.aichat.ws.seq

/**
 * 消息序号：`requestId#seq` 格式的解析结果。
 */
data class MsgSeq(
    val requestId: String,
    val seq: Int,
) {
    companion object {
        /** 按约定格式拼接 `requestId#seq`。 */
        fun toKey(requestId: String, seq: Int): String = "$requestId#$seq"

        /**
         * 解析 `requestId#seq` 字符串。
         *
         * - 空串、缺少 `#`、`#` 位于末尾、`seq` 不是整数、`seq <= 0`，均返回 null。
         * - 按首个 `#` 切分，之前为 requestId。
         */
        fun parse(raw: String?): MsgSeq? {
            if (raw.isNullOrEmpty()) return null
            val idx = raw.indexOf('#')
            if (idx < 0 || idx == raw.length - 1) return null
            val numStr = raw.substring(idx + 1)
            // Example: "r1#a#2" splits at its first '#', leaving "a#2", which fails toIntOrNull,
            // so the result is null.
            val number = numStr.toIntOrNull() ?: return null
            if (number <= 0) return null
            return MsgSeq(requestId = raw.substring(0, idx), seq = number)
        }
    }
}
