package unnamed

import com.galnetra.work.sdk.aichat.model.ChatMessage

/** Compares two snapshots of a conversation's messages. */
object MessageListDiff {
    /**
     * True when [next] is not [previous] with only its last message updated or messages appended:
     * a message was removed, or any message before the last one changed its identity.
     */
    fun requiresRebuild(previous: List<ChatMessage>, next: List<ChatMessage>): Boolean {
        if (next.size < previous.size) return true
        for (i in 0 until previous.size - 1) {
            if (previous[i].mergeKey != next[i].mergeKey) return true
        }
        return false
    }
}
