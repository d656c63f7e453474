/*
 * Holds one linked connector account. connectId joins provider and connectorId with a colon, and
 * usable is true only for the five listed status words, matched exactly.
 */
package com.galnetra.work.sdk.auth

import androidx.annotation.Keep

@Keep
data class ConnectorBoundAccount(
    val provider: String,
    val connectorId: String,
    val displayName: String,
    val loginId: String,
    val status: String,
    val supportsMultiAccount: Boolean = false
) {
    val connectId: String get() = "$provider:$connectorId"

    val usable: Boolean
        get() = status in listOf("connected", "authorized", "active", "success", "ok")
}
