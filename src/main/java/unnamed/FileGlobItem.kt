/*
 * A chat card for a file glob step, sourced "cot" with type "file_glob".
 */
package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned
import com.galnetra.work.aichat.model.ChatItem

data class FileGlobItem(
    val fileName: String,
    val content: String,
) : ChatItem() {
    override val cardSource: String = "cot"
    override val cardType: String = "file_glob"

    /**
     * Built on first access as "Glob <fileName> in", with TagSpan covering only the file name.
     */
    val label: Spanned by lazy {
        SpannableStringBuilder().apply {
            append("Glob ")
            val start = length
            append(fileName)
            setSpan(TagSpan(), start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            append(" in")
        }
    }
}
