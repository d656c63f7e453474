package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned
import com.galnetra.work.aichat.model.ChatItem

/**
 * File grep result card data item.
 */
data class FileGrepItem(
    val filePath: String,
    val pattern: String,
    val content: String,
) : ChatItem() {

    override val cardType: String = "file_grep"
    override val cardSource: String = "cot"

    /**
     * Built once, on first access. Pattern "foo" and path "a.kt" give "Grep foo in a.kt".
     */
    val titleSpanned: Spanned by lazy {
        SpannableStringBuilder().apply {
            append("Grep ")
            append(pattern)
            append(" in ")
            append(filePath)
        }
    }
}
