package unnamed

import com.galnetra.work.aichat.model.ChatItem

/**
 * 对 ChatItem 做归一化，保持消息的运行态与最终态一致。
 */
fun normalizeChatItem(item: ChatListItem): ChatListItem {
    val normalized = when (item) {
        is ReasoningItem -> item.markReasoningFinished()
        is ToolAggregateGroupItem -> if (item.running) item.copy(running = false) else item
        else -> item
    }
    // The identity check copies itemContext only onto a new object. Items returned unchanged keep
    // their own.
    if (normalized !== item && normalized is ChatItem && item is ChatItem) {
        normalized.itemContext = item.itemContext
    }
    return normalized
}

/**
 * The finished form of a reasoning item: not running, keyed as finished. A finished item is
 * returned as is.
 */
fun ReasoningItem.markReasoningFinished(): ReasoningItem {
    if (!running) return this
    return ReasoningItem(
        rawText = rawText,
        running = false,
        stableKey = stableKey.replaceFirst("reasoning_running", "reasoning_finished"),
    )
}
