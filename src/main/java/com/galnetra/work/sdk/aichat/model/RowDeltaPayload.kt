package com.galnetra.work.sdk.aichat.model

/** One streamed piece of a row's text (and reasoning), as the row.delta frame carries it. */
data class RowDeltaPayload(
    val conversationId: String,
    val requestId: String? = null,
    val messageId: String,
    val uniqueId: String,
    val rowId: String,
    val contentDelta: String,
    val chunkId: String? = null,
    val agentId: String? = null,
    val ts: Long,
    val reasoningDelta: String = "",
)
