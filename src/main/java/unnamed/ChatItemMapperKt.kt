package unnamed

import com.galnetra.work.aichat.model.ChatItem

/**
 * 对 ChatItem 做归一化，保持消息的运行态与最终态一致。
 */
fun normalizeChatItem(item: ChatListItem): ChatListItem {
    val normalized = when (item) {
        is MarkdownItemModel -> item.markReasoningFinished()
        is ToolAggregateGroupItem -> if (item.isRunningState) item.copy(running = false) else item
        else -> item
    }
    // The identity check copies itemContext only onto a new object. Items returned unchanged keep
    // their own.
    if (normalized !== item && normalized is ChatItem && item is ChatItem) {
        normalized.itemContext = item.itemContext
    }
    return normalized
}
