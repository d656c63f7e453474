package com.galnetra.work.sdk.aichat.model

import com.alibaba.fastjson.JSONObject

/** The end of a row: its status ("ok", "error"), final text and tool calls (row.finalize frame). */
data class RowFinalizePayload(
    val conversationId: String,
    val requestId: String? = null,
    val messageId: String,
    val uniqueId: String,
    val rowId: String,
    val status: String = "ok",
    val finalContent: String? = null,
    val toolCalls: List<ToolCallSpec>? = null,
    val errorMessage: String? = null,
    val timeCost: Int? = null,
    val agentId: String? = null,
    val discarded: Boolean? = null,
    val ext: JSONObject? = null,
    val ts: Long,
)
