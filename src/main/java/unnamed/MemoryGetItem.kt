/*
 * Chat card whose label is MemoryGet followed by the path, with the path styled by TagSpan.
 */
package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned
import com.galnetra.work.aichat.model.ChatItem

data class MemoryGetItem(val path: String, val result: String) : ChatItem() {
    override val cardType = "memory_get"
    override val cardSource = "cot"

    /**
     * Built once on first access and then reused. An empty path leaves the bare label with no
     * span.
     */
    private val spannedLabel: SpannableStringBuilder by lazy {
        SpannableStringBuilder("MemoryGet").apply {
            if (path.isNotEmpty()) {
                append(" ")
                val pathStart = length
                append(path)
                setSpan(TagSpan(), pathStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
    }
    val spanned: Spanned get() = spannedLabel
}
