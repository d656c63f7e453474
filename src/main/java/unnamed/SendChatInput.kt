/*
 * Bundles the parameters for sending one chat message. Only linkType, agentId, content and
 * conversationId must be given, and every other field defaults to null or an empty list.
 */
package unnamed

import com.galnetra.work.sdk.aichat.model.Attachment
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.auth.ConnectorSelection

/**
 * As a data class, copy() can change single fields, and equality compares all eighteen fields.
 */
internal data class SendChatInput(
    val linkType: RcLinkType,
    val agentId: String?,
    val content: String,
    val conversationId: String?,
    val agentType: String? = null,
    val attachments: List<Attachment> = emptyList(),
    val skills: List<String> = emptyList(),
    val model: String? = null,
    val referencedPluginIds: List<String> = emptyList(),
    val clientId: String? = null,
    val path: String? = null,
    val refCards: List<Map<String, Any?>>? = null,
    val conversationOptionId: String? = null,
    val selectModelName: String? = null,
    val selectModelNameKey: String? = null,
    val onboardingReferenceId: String? = null,
    val connectorSelection: ConnectorSelection? = null,
    val explicitPluginBindingId: String? = null,
)
