package unnamed

import com.galnetra.work.aichat.model.ChatItem

/*
 * Process-card items of tool results that have no card of their own kind: each holds what the
 * tool parser reads from the call's arguments and the raw result text.
 */

/** Any tool without a dedicated card: its name (or the path it read) and its result. */
data class GenericToolItem(
    val toolName: String,
    val content: String,
    val displayName: String = toolName,
) : ChatItem() {
    override val cardType: String = "generic_tool"
    override val cardSource: String = "cot"
}

data class WebSearchItem(
    val query: String,
    val resultContent: String,
) : ChatItem() {
    override val cardType: String = "web_search"
    override val cardSource: String = "cot"
}

data class TimeItem(
    val resultContent: String,
) : ChatItem() {
    override val cardType: String = "time"
    override val cardSource: String = "cot"

    /** The card title, the tool's name as the process list shows it. */
    val title: String get() = "GetTime"
}

/** A tool the runtime ran on its own (reflection, compaction, ...): shown by name only. */
data class BlockedToolItem(
    val toolName: String,
    val arguments: Map<String, Any?>,
    val isFinished: Boolean,
) : ChatItem() {
    override val cardType: String = "blocked_tool"
    override val cardSource: String = "cot"
}

data class KeywordActionItem(
    val action: String,
    val name: String,
    val keyword: String,
    val resultContent: String,
) : ChatItem() {
    override val cardType: String = "keyword_action"
    override val cardSource: String = "cot"
}

data class ImageGenerateItem(
    val prompt: String,
    val aspectRatio: String,
    val resultContent: String,
) : ChatItem() {
    override val cardType: String = "image_generate"
    override val cardSource: String = "cot"
}

data class WeatherItem(
    val city: String,
    val date: String,
    val resultContent: String,
) : ChatItem() {
    override val cardType: String = "weather"
    override val cardSource: String = "cot"
}

/** A memory consolidation run: how many sessions it reviewed and files it merged. */
data class MemoryDreamItem(
    val sessionsReviewed: Int,
    val filesConsolidated: Int,
    val resultContent: String,
) : ChatItem() {
    override val cardType: String = "memory_dream"
    override val cardSource: String = "cot"

    /** The card title, e.g. "MemoryDream 3 sessions, 2 files"; zero counts are left out. */
    val title: String
        get() {
            val parts = listOfNotNull(
                sessionsReviewed.takeIf { it > 0 }?.let { "$it sessions" },
                filesConsolidated.takeIf { it > 0 }?.let { "$it files" },
            )
            return if (parts.isEmpty()) "MemoryDream" else "MemoryDream ${parts.joinToString(", ")}"
        }
}
