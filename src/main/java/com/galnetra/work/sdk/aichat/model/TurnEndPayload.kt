package com.galnetra.work.sdk.aichat.model

/** turn_end event. */
data class TurnEndPayload(
    val conversationId: String,
    val turnId: String,
    val status: String,
    val timeCost: Int? = null,
    val failed: Boolean = false,
    val exitReason: String? = null,
    val errorMessage: String? = null,
    val metadata: Map<String, Any?>? = null,
    val ts: Long,
)
