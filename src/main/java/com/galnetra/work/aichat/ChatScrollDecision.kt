/*
 * Pairs a ChatScrollAction with the round it targets; only scrollToRoundTop sets roundId, and the
 * other factories hand back shared instances, which as data class values compare equal to any new
 * decision with the same fields.
 */
package com.galnetra.work.aichat

data class ChatScrollDecision(
    val action: ChatScrollAction,
    val roundId: String? = null,
) {
    companion object {
        val NONE = ChatScrollDecision(ChatScrollAction.NONE)
        val IGNORE_UPDATE = ChatScrollDecision(ChatScrollAction.IGNORE_UPDATE)
        val SCROLL_TO_BOTTOM = ChatScrollDecision(ChatScrollAction.SCROLL_TO_BOTTOM)
        val PRESERVE_VIEWPORT = ChatScrollDecision(ChatScrollAction.PRESERVE_VIEWPORT)

        fun none(): ChatScrollDecision = NONE

        fun ignoreUpdate(): ChatScrollDecision = IGNORE_UPDATE

        fun scrollToBottom(): ChatScrollDecision = SCROLL_TO_BOTTOM

        fun preserveViewport(): ChatScrollDecision = PRESERVE_VIEWPORT

        fun scrollToRoundTop(roundId: String): ChatScrollDecision {
            return ChatScrollDecision(ChatScrollAction.SCROLL_TO_ROUND_TOP, roundId)
        }
    }
}
