package unnamed

import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role

/** Lists the rounds of a conversation, one per user message. */
object RoundSummaries {
    fun fromMessages(messages: List<ChatMessage>): List<RoundSummary> =
        messages.filter { it.role == Role.USER }.map {
            RoundSummary(it.uniqueId ?: it.clientId ?: it.id, it.content.trim(), it.ts)
        }
}
