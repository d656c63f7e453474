/*
 * Carries one named system event, its optional detail, and its timestamp.
 */
package com.galnetra.work.sdk.aichat.model

data class SystemEventPayload(
    val conversationId: String,
    val messageId: String,
    val rowId: String? = null,
    val eventName: String,
    val detail: Map<String, Any?>? = null,
    val ts: Long,
)
