/*
 * Turns an assistant message's reasoning text into a chat card item. fromMessage drops other
 * messages and derives a running flag and a stable key. The item parses its markdown into a
 * Spanned only when renderedText is first read.
 */
package unnamed

import android.text.Spanned
import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role

data class ReasoningItem(
    val rawText: String, val running: Boolean, val stableKey: String
) : ChatItem() {
    /**
     * The render key is copied from stableKey once, at construction.
     */
    init {
        renderKey = stableKey
    }

    override val cardType: String = "reasoning"

    override val cardSource: String = "cot"

    /**
     * Parsing happens on the first read and the result is kept for this instance.
     */
    val renderedText: Spanned by lazy {
        MarkdownRenderer.fromMarkdown2(
            rawText, SpannableRenderer(), MarkdownSpacing()
        )
    }

    companion object {
        fun fromMessage(message: ChatMessage): ReasoningItem? {
            if (message.role != Role.ASSISTANT) return null
            val reasoning = message.resolvedReasoning ?: return null
            // Running only while the message streams and before any content or tool calls have
            // arrived.
            val running =
                message.streaming && message.content.isBlank() && message.toolCalls.isNullOrEmpty()
            val prefix = if (running) "reasoning_running" else "reasoning_finished"
            // Running, conversationId "c1", mergeKey "m2" gives "reasoning_running:c1:m2".
            // Finishing changes the prefix, so the same message gets a different key.
            val stableKey = "${prefix}:${message.conversationId}:${message.mergeKey}"
            return ReasoningItem(rawText = reasoning, running = running, stableKey = stableKey)
        }
    }
}
