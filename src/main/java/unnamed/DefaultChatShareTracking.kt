/*
 * Forwards each share-tracking callback unchanged to Analytics, one report per event, so the share
 * flow depends only on ChatShareTracking.
 */
package unnamed

import com.galnetra.work.aichat.share.ChatShareTracking

/** The share flow's tracking as the app reports it: the share events of [Analytics]. */
object DefaultChatShareTracking : ChatShareTracking {
    override fun trackShareClick(conversationId: String, bizType: String) =
        Analytics.reportShareClick(conversationId, bizType)

    /**
     * costMs comes from the caller; this object measures no time of its own.
     */
    override fun trackShareCreateSucc(
        conversationId: String,
        messageId: String,
        bizType: String,
        shareUrl: String,
        costMs: Long,
    ) = Analytics.reportShareSuccess(conversationId, messageId, bizType, shareUrl, costMs)

    override fun trackShareCreateFail(conversationId: String, bizType: String, costMs: Long, error: String) =
        Analytics.reportShareFail(conversationId, bizType, costMs, error)
}
