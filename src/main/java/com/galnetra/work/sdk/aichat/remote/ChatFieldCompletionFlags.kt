/*
 * Exposes whether field completion is on; EnabledFlags is a fixed always-true implementation.
 */
package com.galnetra.work.sdk.aichat.remote

internal interface ChatFieldCompletionFlags {
    val fieldCompletionEnabled: Boolean

    object EnabledFlags : ChatFieldCompletionFlags {
        override val fieldCompletionEnabled: Boolean = true
    }
}
