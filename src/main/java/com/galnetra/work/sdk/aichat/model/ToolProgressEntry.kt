package com.galnetra.work.sdk.aichat.model

/**
 * Progress entry for a single tool call.
 */
data class ToolProgressEntry(
    val toolCallId: String,
    val toolName: String,
    val status: String,
    val detail: Map<String, Any?>? = null,
    val ts: Long = 0L,
)
