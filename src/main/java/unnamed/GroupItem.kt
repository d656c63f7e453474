package unnamed

import com.galnetra.work.aichat.model.ChatItem

/**
 * A folded block of a finished round's process items (tools, reasoning, text between them).
 * [done] follows [isRunning] unless the builder passes it.
 */
data class GroupItem(
    val items: List<ChatItem2>,
    val isRunning: Boolean = false,
    val compact: Boolean = false,
    val hideTitle: Boolean = false,
    val awaiting: Boolean = false,
    val done: Boolean = !isRunning,
    val finalizing: Boolean = false,
) : ChatItem() {
    override val cardType: String = "group"
    override val cardSource: String = "cot"

    fun isFinished(): Boolean = done && !isRunning
}
