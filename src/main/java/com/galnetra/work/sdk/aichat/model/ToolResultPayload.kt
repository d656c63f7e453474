package com.galnetra.work.sdk.aichat.model

import com.alibaba.fastjson.JSONObject

/**
 * tool_result event: the result of a tool call within a conversation message.
 */
data class ToolResultPayload(
    val conversationId: String,
    val messageId: String,
    val rowId: String,
    val toolCallId: String,
    val toolName: String,
    val content: String,
    val isError: Boolean = false,
    val errorMessage: String? = null,
    val ext: JSONObject? = null,
    val ts: Long,
)
