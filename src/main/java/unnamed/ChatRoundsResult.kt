package unnamed

import com.galnetra.work.aichat.model.ChatRound

/** Built rounds, and per round key the state of the round's latest assistant message. */
data class ChatRoundsResult(
    val rounds: List<ChatRound>,
    val roundStates: Map<String, AgentCatalog.Entry>,
)
