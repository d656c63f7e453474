/*
 * Chat item carrying a code snippet and its optional language.
 */
package unnamed

import com.galnetra.work.aichat.model.ChatItem

class CodeBlockChatItem(
    val code: String,
    val language: String?
) : ChatItem() {
    override val cardType = "markdown_code"
    override val cardSource = "reply"
}
