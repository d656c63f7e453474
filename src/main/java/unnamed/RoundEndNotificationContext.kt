package unnamed

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

/** The conversation a round-end notification opens when tapped. */
data class RoundEndNotificationContext(
    val conversationId: String,
    val linkType: RcLinkType,
    val sessionId: String?,
    val title: String?,
)
