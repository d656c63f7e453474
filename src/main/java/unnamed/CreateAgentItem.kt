/*
 * Models a create-agent chat card. The raw result string is parsed into agent info on first
 * access. A one-line label joins the agent name with tagged role and task snippets.
 */
package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned
import androidx.core.text.inSpans
import com.galnetra.work.aichat.model.ChatItem

data class CreateAgentItem(
    val role: String = "",
    val agentName: String = "custom-agent",
    val task: String = "",
    val result: String
) : ChatItem() {
    override val cardType = "create_agent"
    override val cardSource = "cot"

    val card: AgentInfo? by lazy {
        parseAgent(result)
    }

    val styledText: Spanned by lazy {
        SpannableStringBuilder(agentName).apply {
            if (role.isNotEmpty()) {
                append(" ")
                // A value over 10 characters is cut to its first 10 plus an ellipsis, so a
                // 12-character role shows 10 characters and then "…".
                val text = if (role.length > 10) role.take(10) + "…" else role
                inSpans(TagSpan()) { append("role=\"$text\"") }
            }
            if (task.isNotEmpty()) {
                append(" ")
                val text = if (task.length > 10) task.take(10) + "…" else task
                inSpans(TagSpan()) { append("task=\"$text\"") }
            }
        }
    }
}
