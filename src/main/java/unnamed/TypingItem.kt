package unnamed

import com.galnetra.work.aichat.model.ChatItem

/**
 * A run of process items of a streaming round shown as one typing block. A closed container gets
 * no more items; [showsLoadingDots] marks a run that a loading row ended.
 */
data class TypingItem(
    val items: List<ChatItem2>,
    val containerClosed: Boolean,
    val showsLoadingDots: Boolean = false,
) : ChatItem() {
    override val cardType: String = "typing"
    override val cardSource: String = "cot"
}
