/*
 * Chat card item shared by the sessions_spawn and sessions_send tools, deriving its tool card,
 * child progress items and styled title lazily from the constructor values. The title branches on
 * toolName: sessions_send shows a quoted label with a tag span, and any other name uses the spawn
 * layout with a colored sub agent type and a muted italic label.
 */
package unnamed

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import com.galnetra.android.app.R
import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.sdk.aichat.model.ToolProgressEntry

/**
 * Sessions spawn / sessions send card data item.
 * Used for both sessions_spawn and sessions_send (shared UI component).
 */
data class SessionsSpawnItem(
    val toolName: String, // "sessions_spawn" or "sessions_send"
    val label: String = "",
    val subAgentType: String = "", // sub agent type shown in the sessions_spawn title
    val task: String = "",
    val result: String, // parsed into the tool card
    val progressEntries: List<ToolProgressEntry> = emptyList(),
    val finished: Boolean = false,
) : ChatItem() {

    override val cardType: String = "sessions_spawn"
    override val cardSource: String = "cot"

    /**
     * Parsed from result on first access and then cached; the value may be null.
     */
    val toolCard: SpawnResult? by lazy { parseTaskSummaryText(result) }
    val childItems: List<ChatContent> by lazy { progressEntries.toProgressItems() }
    val titleSpanned: Spanned by lazy {
        SpannableStringBuilder().apply {
            if (toolName == "sessions_send") {
                append("SessionsSend")
                if (label.isNotEmpty()) {
                    append(" ")
                    val start = length
                    // Labels over 20 characters are cut to 20 plus an ellipsis, so a 25-character
                    // label shows as 21 characters inside the quotes.
                    val truncated = if (label.length > 20) {
                        label.take(20) + "…"
                    } else label
                    append("\"$truncated\"")
                    // The tag span covers the quotes as well as the label text.
                    setSpan(TagSpan(), start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            } else {
                // sessions_spawn: "SessionsSpawn • <subAgentType> <label>"
                append("SessionsSpawn")
                if (subAgentType.isNotEmpty()) {
                    append(" • ")
                    val start = length
                    append(subAgentType)
                    setSpan(ForegroundColorSpan(getColorSafe(R.color.work_success_button)), start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                if (label.isNotEmpty()) {
                    append(" ")
                    val start = length
                    // The spawn label limit is 30 characters, so a 40-character label becomes 30
                    // characters plus an ellipsis.
                    val truncated = if (label.length > 30) {
                        label.take(30) + "…"
                    } else label
                    append(truncated)
                    setSpan(ForegroundColorSpan(getColorSafe(R.color.work_on_muted)), start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    setSpan(StyleSpan(Typeface.ITALIC), start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }
}
