/*
 * A chat item for a memory search whose styled title is built once, on first access.
 */
package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned

import com.galnetra.work.aichat.model.ChatItem

data class MemorySearchItem(
    val query: String,
    val result: String,
) : ChatItem() {

    val title: Spanned by lazy {
        val b = SpannableStringBuilder("MemorySearch")
        if (query.isNotEmpty()) {
            b.append(" ")
            val start = b.length
            // A query longer than 40 chars is cut to 40 with an ellipsis inside the quotes; the
            // quoted part carries a TagSpan.
            val display = if (query.length > 40) {
                "\"${query.take(40)}\u2026\""
            } else {
                "\"${query}\""
            }
            b.append(display)
            b.setSpan(TagSpan(), start, b.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        b
    }
    override val cardType = "memory_search"
    override val cardSource = "cot"
}
