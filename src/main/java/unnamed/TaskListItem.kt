/*
 * A chat item of card type task_list from source cot; buildSummaryText turns its summary counts
 * into the list header.
 */
package unnamed

import android.content.Context

import com.galnetra.android.app.R
import com.galnetra.work.aichat.model.ChatItem

data class TaskListItem(
    val tasks: List<TaskFile>,
    val summary: TaskSummary,
    val message: String? = null
) : ChatItem() {
    override val cardType: String = "task_list"
    override val cardSource: String = "cot"

    fun buildSummaryText(context: Context): String {
        val parts = mutableListOf<String>()
        if (summary.completed > 0) {
            parts.add(
                context.getString(R.string.work_task_summary_done, summary.completed)
            )
        }
        if (summary.inProgress > 0) {
            parts.add(
                context.getString(R.string.work_task_summary_active, summary.inProgress)
            )
        }
        if (summary.pending > 0) {
            parts.add(
                context.getString(R.string.work_task_summary_pending, summary.pending)
            )
        }
        // Zero counts are skipped and the rest are joined with commas inside parentheses after a
        // space. For example, completed 2, inProgress 0 and pending 1 yield two parts, and all
        // zero yields empty text.
        val trailing = if (parts.isNotEmpty()) " (${parts.joinToString(", ")})" else ""
        return context.getString(R.string.work_task_list_header, summary.total, trailing)
    }
}
