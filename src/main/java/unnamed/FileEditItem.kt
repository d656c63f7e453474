/*
 * A chat item that holds one file edit as a path plus its old and new text, tagged with a
 * file_edit card type and a cot source. Its summary is built once, on first read, by the
 * companion's buildSummary. That builder asks both line-count methods and colors the added count
 * green-toned and the removed count red-toned.
 */
package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.galnetra.android.app.R
import com.galnetra.work.aichat.model.ChatItem

/** 文件编辑走 COT 卡片 */
data class FileEditItem(

    val filePath: String,

    val oldString: String,

    val newString: String
) : ChatItem() {

    override val cardType: String = "file_edit"

    override val cardSource: String = "cot"

    val summary: Spanned by lazy { buildSummary(this) }

    /**
     * Counts pieces split on newlines, so "a\nb" gives 2 and one line without a newline gives 1;
     * empty text returns 0 instead of split's 1.
     */
    fun countAddedLines(): Int {
        if (newString.isEmpty()) return 0
        return newString.split("\n").size
    }

    fun countRemovedLines(): Int {
        if (oldString.isEmpty()) return 0
        return oldString.split("\n").size
    }

    private companion object {
        /** Builds "Edit <path> +added -removed" with the counts colored. */
        private fun buildSummary(item: FileEditItem): Spanned {
            val builder = SpannableStringBuilder("Edit ${item.filePath} ")
            if (item.countAddedLines() > 0) {
                val start = builder.length
                builder.append("+${item.countAddedLines()}")
                builder.setSpan(
                    ForegroundColorSpan(ColorResolver.getColorSafe(R.color.work_success)),
                    start,
                    builder.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                // The space separates the two counts, so 3 added and 1 removed gives "Edit p +3
                // -1".
                builder.append(" ")
            }
            if (item.countRemovedLines() > 0) {
                val start = builder.length
                builder.append("-${item.countRemovedLines()}")
                builder.setSpan(
                    ForegroundColorSpan(ColorResolver.getColorSafe(R.color.work_error)),
                    start,
                    builder.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            return builder
        }
    }
}
