/*
 * Chat item for a video link found in markdown. Its unique key joins the message id (or the
 * request id, or the video URL, if blank) with its index in the message.
 */
package unnamed

import com.galnetra.work.aichat.model.ChatItem

class MarkdownVideoItem(
    val videoUrl: String,
    val source: String = "markdown_link",
    val indexInMessage: Int = 0
) : ChatItem() {
    override val cardType: String = "markdown_video"
    override val cardSource: String = "reply"

    fun getUniqueKey(): String {
        val messageId = itemContext.messageId.ifBlank { itemContext.requestId }
        // For example, blank ids, URL "v.mp4" and index 2 give "v.mp4#2".
        return "${messageId.ifBlank { videoUrl }}#$indexInMessage"
    }
}
