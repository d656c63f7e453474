package com.galnetra.work.sdk.aichat.model

/** turn_start event. */
data class TurnStartPayload(
    val conversationId: String,
    val turnId: String,
    val userMessageId: String,
    val agentId: String? = null,
    val ts: Long,
)
