/*
 * Chat item holding a list of follow-up strings, with card type "markdown_follow_up" and source
 * "reply".
 */
package unnamed

import com.galnetra.work.aichat.model.ChatItem

class MarkdownFollowUpChatItem(
    val items: List<String>
) : ChatItem() {
    override val cardType: String
        get() = "markdown_follow_up"
    override val cardSource: String
        get() = "reply"
}
