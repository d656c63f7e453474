/*
 * Describes a chat card that summarizes a file listing, and lazily builds its label from a fixed
 * prefix followed by tagged file and directory counts.
 */
package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned

import com.galnetra.work.aichat.model.ChatItem

data class FileListItem(val fileCount: Int, val dirCount: Int, val content: String) : ChatItem() {

    companion object {
        private const val STATUS_TITLE = "List "
    }

    override val cardType: String = "file_list"
    override val cardSource: String = "cot"

    val spannedText: Spanned by lazy { buildSpannedText() }

    private fun buildSpannedText(): SpannableStringBuilder {
        val sb = SpannableStringBuilder()
        sb.append(STATUS_TITLE)
        // Zero counts are left out, so with both zero only the prefix remains; for example 1 file
        // and 3 dirs gives "List 1 file 3 dirs".
        if (fileCount > 0) {
            val start = sb.length
            sb.append("$fileCount ${if (fileCount == 1) "file" else "files"}")
            sb.setSpan(TagSpan(), start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        if (dirCount > 0) {
            // The space is added only when a file tag comes before.
            if (fileCount > 0) sb.append(" ")
            val start = sb.length
            sb.append("$dirCount ${if (dirCount == 1) "dir" else "dirs"}")
            sb.setSpan(TagSpan(), start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        return sb
    }
}
