/*
 * Picks a callback page state from its icon. A cross means FAILED, a check means SUCCESS only when
 * is1688 or hasDetail is true, and anything else is PENDING.
 */
package com.galnetra.work.sdk.auth

internal enum class ConnectorCallbackPageStatus {
    SUCCESS,
    FAILED,
    PENDING,
    ;

    companion object {
        fun resolveStatus(
            is1688: Boolean,
            icon: String?,
            hasDetail: Boolean,
        ): ConnectorCallbackPageStatus = when {
            icon == "✕" -> FAILED
            icon == "✓" && (is1688 || hasDetail) -> SUCCESS
            else -> PENDING
        }
    }
}
