/*
 * Chat card for a file write, carrying path and content; the summary is built lazily on first
 * access.
 */
package unnamed

import com.galnetra.work.aichat.model.ChatItem

data class FileWriteItem(
    val filePath: String,
    val content: String
) : ChatItem() {
    override val cardType: String = "file_write"
    override val cardSource: String = "cot"
    val summary: String by lazy { "Write $filePath" }
}
