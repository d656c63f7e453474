/*
 * Immutable value of agent id, name and link type; session model fields, path and option id are
 * nullable, option id defaulting to null.
 */
package unnamed

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

data class CreateConversationInput(
    val linkType: RcLinkType,
    val agentId: String,
    val name: String,
    val sessionModel: String?,
    val sessionModelDisplayName: String?,
    val path: String?,
    val conversationOptionId: String? = null
)
