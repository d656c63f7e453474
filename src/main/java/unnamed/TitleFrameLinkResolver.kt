package unnamed

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

/** Finds the link whose conversation list holds a conversation whose title changed. */
object TitleFrameLinkResolver {
    /**
     * The visible link when its list holds the id, else the first other link whose cached list
     * holds it, else the link the user has selected.
     */
    fun resolve(
        conversationId: String,
        visibleLink: RcLinkType,
        visibleIds: Set<String>,
        idsOf: (RcLinkType) -> Set<String>,
        selectedLink: RcLinkType,
    ): RcLinkType {
        if (conversationId in visibleIds) return visibleLink
        return RcLinkType.entries.firstOrNull { it != visibleLink && conversationId in idsOf(it) } ?: selectedLink
    }
}
