/*
 * Carries the identifying fields of a chat row as it starts, including its role, iteration,
 * optional tool call, agent details and optional reference cards.
 */
package com.galnetra.work.sdk.aichat.model

data class RowStartPayload(
    val conversationId: String,
    val requestId: String? = null,
    val messageId: String,
    val uniqueId: String,
    val rowId: String,
    val role: Role,
    val iterationId: String,
    val toolCallId: String? = null,
    val toolName: String? = null,
    val agentId: String? = null,
    val agentName: String? = null,
    val ts: Long,
    val refCards: List<Map<String, Any?>>? = null,
)
