package unnamed

import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.sdk.aichat.model.UserFeedback

/**
 * The chat list's view-holder registry: every chat item class with its row creator. The chat hands in what a tapped
 * link, an answer's share and its like/dislike do.
 */
fun createChatViewHolderManager(
    onLinkClick: ((String, ChatItem?) -> Unit)? = null,
    onWidgetSendMessage: ((String) -> Unit)? = null,
    onSlotRequest: ((RpcResponder) -> Unit)? = null,
    onShareClick: ((String, (Boolean) -> Unit) -> Unit)? = null,
    onFeedbackClick: ((MessageToolbarItem, UserFeedback) -> Unit)? = null,
): ViewHolderManager = ViewHolderManagerFactory.create(
    onLinkClick, onShareClick = onShareClick, onFeedbackClick = onFeedbackClick,
    onWidgetSendMessage = onWidgetSendMessage, onSlotRequest = onSlotRequest,
)
