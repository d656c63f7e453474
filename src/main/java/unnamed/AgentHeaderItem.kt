package unnamed

import com.galnetra.work.aichat.model.ChatItem

/**
 * Agent header metadata shown as a chat item.
 */
data class AgentHeaderItem(
    val agentId: String,
    val agentName: String,
    val avatarUrl: String?,
    val avatar: String?,
    val agentType: String?
) : ChatItem()
