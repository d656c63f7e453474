/*
 * Groups the parameters for a paged conversation-list request.
 */
package unnamed

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

/**
 * Only linkType is required. The defaults request the first page (index 0) of 20 items of type
 * "dm", and every filter and sort field is left null.
 */
data class ConversationListInput(
    val linkType: RcLinkType,
    val type: String = "dm",
    val pageIndex: Int = 0,
    val pageSize: Int = 20,
    val agentId: String? = null,
    val excludeFrom: String? = null,
    val orderBy: String? = null,
    val order: String? = null,
    val path: String? = null,
    val dateKey: String? = null
)
