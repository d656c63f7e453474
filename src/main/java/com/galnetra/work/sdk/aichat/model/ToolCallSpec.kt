package com.galnetra.work.sdk.aichat.model

/**
 * Spec for a single tool call.
 */
data class ToolCallSpec(
    val id: String,
    val name: String,
    val arguments: Map<String, Any?> = emptyMap(),
    val type: String? = null,
)
