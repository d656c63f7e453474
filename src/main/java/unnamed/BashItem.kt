/*
 * Chat item for a bash step that holds the command, description and result, and builds on first
 * use a label of "Bash " followed by the description in italics.
 */
package unnamed

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import com.galnetra.work.aichat.model.ChatItem

data class BashItem(
    val command: String,
    val description: String,
    val result: String,
) : ChatItem() {
    override val cardType: String = "bash"
    override val cardSource: String = "cot"

    private val displayTextLazy = lazy {
        SpannableStringBuilder().apply {
            append("Bash")
            append(" ")
            // The italic span starts here so it covers only the description; for description "ls"
            // it spans 5 to 7.
            val startIndex = length
            append(description)
            setSpan(StyleSpan(Typeface.ITALIC), startIndex, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
    }

    val displayText: Spanned get() = displayTextLazy.value
}
