/*
 * Carries the required conversation id, message id and timestamp, plus optional content, metadata
 * and agentId.
 */
package com.galnetra.work.sdk.aichat.model

data class MessageClosePayload(
    val conversationId: String,
    val messageId: String,
    val content: String? = null,
    val metadata: Map<String, Any?>? = null,
    val agentId: String? = null,
    val ts: Long
)
