/*
 * Models a cron chat card whose display text is built lazily on first read of spanned: the word
 * Cron, then the action and the quoted name, each preceded by a space and wrapped in a TagSpan
 * only when non-empty.
 */
package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned

import com.galnetra.work.aichat.model.ChatItem

data class CronItem(
    val action: String,
    val name: String = "",
    val result: String
) : ChatItem() {
    override val cardType: String = "cron"
    override val cardSource: String = "cot"

    private val spannedText = lazy { buildCardText(this) }
    val spanned : Spanned
        get() = spannedText.value

    companion object {
        fun buildCardText(item: CronItem): SpannableStringBuilder {
            return SpannableStringBuilder().apply {
                append("Cron")

                if (item.action.isNotEmpty()) {
                    append(" ")
                    val start = length
                    append(item.action)
                    // start is taken after the space, so the span covers only the action; with
                    // action "run", the text becomes "Cron run" and the span covers indices 5 to
                    // 8.
                    setSpan(TagSpan(), start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }

                if (item.name.isNotEmpty()) {
                    append(" ")
                    val start = length
                    append("\"${item.name}\"")
                    setSpan(TagSpan(), start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }
}
