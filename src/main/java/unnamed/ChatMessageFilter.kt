package unnamed

import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.model.Status

/** Rules MessageStore merges cached rows and server history by. */
object ChatMessageFilter {
    /** A local row the server has not confirmed yet: still sending, or a send that failed. */
    fun isUnsynced(msg: ChatMessage): Boolean =
        msg.status == Status.SENDING || msg.status == Status.FAILED

    /** A cached reply row the server history already holds (same id, unique id, message id or row id). */
    fun isCoveredByHistory(msg: ChatMessage, history: List<ChatMessage>): Boolean =
        history.any { h ->
            h.id == msg.id ||
                (!msg.uniqueId.isNullOrBlank() && h.uniqueId == msg.uniqueId) ||
                (!msg.rowId.isNullOrBlank() && h.rowId == msg.rowId) ||
                (!msg.messageId.isNullOrBlank() && h.messageId == msg.messageId && h.role == msg.role &&
                    h.mergeKey == msg.mergeKey)
        }

    /**
     * On a first load the history replaces the cache: a cached row stays only while unsynced,
     * while its request is kept running ([retainRequestIds]) and its message is not in the history.
     */
    fun shouldDropOnInitialLoad(
        msg: ChatMessage,
        historyMessageIds: Set<String>,
        retainRequestIds: Set<String>,
    ): Boolean {
        val messageId = msg.messageId
        if (!messageId.isNullOrBlank() && messageId in historyMessageIds) return true
        if (isUnsynced(msg)) return false
        val requestId = msg.requestId?.trim().orEmpty()
        if (requestId.isNotEmpty() && requestId in retainRequestIds) return false
        return msg.role != Role.USER || msg.finalized
    }

    /** The incoming text carries at least what is stored: a final text, or one no shorter. */
    fun isIncomingMoreComplete(existing: ChatMessage, incoming: ChatMessage): Boolean =
        incoming.finalized || incoming.content.length >= existing.content.length
}
