/*
 * A chat item of card type "process" and source "cot" that holds an action, a process id and a
 * result. Its label builds the styled header text once, on first access, and then reuses it.
 */
package unnamed

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import com.galnetra.android.app.R
import com.galnetra.work.aichat.model.ChatItem

data class ProcessItem(
    val action: String,
    val processId: String,
    val result: String,
) : ChatItem() {

    override val cardType: String = "process"

    override val cardSource: String = "cot"

    /** "Process <action> <processId>"，action 用 TagSpan 高亮，processId 超过 12 位时截断，并淡化为斜体 */
    val label: Spanned by lazy {
        SpannableStringBuilder().apply {
            append("Process ")
            if (action.isNotEmpty()) {
                // The start is taken before the append so the tag span covers only the action
                // text.
                val start = length
                append(action)
                // With INCLUSIVE_EXCLUSIVE, text inserted at the span's start joins the span, but
                // text appended after its end does not.
                setSpan(TagSpan(), start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            if (processId.isNotEmpty()) {
                append(" ")
                val start = length
                // Example: a 20-character id shows its first 12 characters plus "…", 13 in all; an
                // id of exactly 12 characters is shown whole.
                append(
                    if (processId.length > 12)
                        processId.take(12) + "…"
                    else processId
                )
                setSpan(
                    ForegroundColorSpan(AppUtils.getColorSafe(R.color.work_on_subtle)),
                    start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                // The italic style and the subtle colour cover the same range, the shown id
                // including any ellipsis.
                setSpan(StyleSpan(Typeface.ITALIC), start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
    }
}
