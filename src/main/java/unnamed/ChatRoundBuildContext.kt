/*
 * Bundles the conversation id, streaming flag, link type, agents keyed by id and stopped turn keys
 * as one value.
 */
package unnamed

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

data class ChatRoundBuildContext(
    val conversationId: String,
    val isSessionStreaming: Boolean,
    val linkType: RcLinkType,
    val agentsById: Map<String, ChatRoundAgentInfo>,
    val stoppedTurnKeys: Set<String>,
)
