/*
 * Three sandbox states, each tied to one string value.
 */
package com.galnetra.work.sdk.aichat.remote.model

/**
 * Sandbox 状态，按其字符串值 [value] 查找。
 */
enum class VpsSandboxStatus(val value: String) {
    WARMING("sandbox_warming"),
    ACTIVE("sandbox_active"),
    OFFLINE("sandbox_offline"),
    ;

    companion object {
        private val map = entries.associateBy { it.value }
        /**
         * Null for null input or any unlisted string; matching is exact and case-sensitive.
         */
        fun fromValue(value: String?): VpsSandboxStatus? = value?.let { map[it] }
    }
}
