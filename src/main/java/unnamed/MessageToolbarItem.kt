package unnamed

import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.sdk.aichat.model.UserFeedback

/**
 * 消息工具栏项
 * @property messageId 原始消息ID
 * @property localMessageId 本地消息ID，默认与 messageId 相同
 */
data class MessageToolbarItem(
    val messageId: String,
    val localMessageId: String = messageId,
    val agentId: String? = null,
    val userFeedback: UserFeedback? = null,
) : ChatItem() {
    /**
     * Not a constructor property, so it takes no part in equals, hashCode, copy or componentN.
     */
    val conversationId: String
        get() = itemContext.conversationId
}
