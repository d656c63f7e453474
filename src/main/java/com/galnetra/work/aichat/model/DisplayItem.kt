/*
 * Three kinds of chat row: a user message, AI content with a streaming flag, or a tool group led
 * by one message.
 */
package com.galnetra.work.aichat.model

import com.galnetra.work.sdk.aichat.model.ChatMessage

sealed class DisplayItem {
    data class UserMessage(val msg: ChatMessage) : DisplayItem()
    data class AIContent(val msg: ChatMessage, val streaming: Boolean) : DisplayItem()
    /**
     * Unless given, reasoningMessages holds only the leader.
     */
    data class ToolGroup(
        val leader: ChatMessage,
        val steps: List<ToolBlockStep>,
        val pending: Boolean,
        val finished: Boolean,
        val reasoningMessages: List<ChatMessage> = listOf(leader)
    ) : DisplayItem()
}
