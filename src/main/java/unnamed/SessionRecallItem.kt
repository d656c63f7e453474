/*
 * Chat item for a session recall step shown inside a chain-of-thought card, whose title text comes
 * from string resources.
 */
package unnamed

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import com.galnetra.android.app.R
import com.galnetra.work.aichat.model.ChatItem

/**
 * CoT 子项：session_recall（历史回忆）。
 * 标题优先使用回忆条目数量，没有条目时使用 count。
 */
data class SessionRecallItem(
    val recallEntries: List<RecallEntry>,
    val count: Int = 0,
    val result: String
) : ChatItem() {
    override val cardType = "session_recall"
    override val cardSource = "cot"

    fun buildTitle(context: Context): Spanned {
        // For example, three entries with count 5 show 3, while no entries with count 0 fall
        // through to the plain title.
        val displayCount = if (recallEntries.isNotEmpty()) recallEntries.size else count
        val builder = SpannableStringBuilder()
        if (displayCount > 0) {
            builder.append(context.getString(R.string.work_session_recall_count, displayCount))
        } else {
            builder.append(context.getString(R.string.work_session_recall_title))
        }
        return builder
    }
}
