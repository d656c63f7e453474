/*
 * Sends click analytics events for chat opening and chat-now failures, both attributed to the
 * product_detail page. Each event starts from createBaseTrackMap, which carries the debug flag,
 * then chains addMap calls for the event fields before handing the map to BusinessTrackInterface.
 */
package unnamed

import android.alibaba.support.analytics.UTPageTrackInfo
import android.alibaba.track.base.BusinessTrackInterface
import android.alibaba.track.base.model.TrackMap
import com.alibaba.android.sourcingbase.SourcingBase

object AccioChatTracker {
    const val productDetailPage = "product_detail"

    fun trackChatNowError(productId: String, conversationId: String?, errorMsg: String) {
        val trackMap = createBaseTrackMap()
            .addMap("productId", productId)
            .addMap("conversationId", conversationId)
            .addMap("msg", errorMsg)
        BusinessTrackInterface.getInstance()
            .onClickEvent(
                UTPageTrackInfo(productDetailPage),
                ":::accio_chatnow.error",
                trackMap
            )
    }

    fun trackChatOpen(chatParams: ChatParams) {
        // targetAliId goes through a string template, so any value, null included, is recorded as
        // its text form.
        val trackMap = createBaseTrackMap()
            .addMap("productId", chatParams.productId)
            .addMap("targetAliId", "${chatParams.targetAliId}")
            .addMap("bizType", chatParams.bizType)
            .addMap("scene", chatParams.scene)
            .addMap("fromPage", chatParams.fromPage)
        BusinessTrackInterface.getInstance()
            .onClickEvent(
                UTPageTrackInfo(productDetailPage),
                ":::accio_chat.open",
                trackMap
            )
    }

    /**
     * is_test_user is taken from the runtime debug flag: the string true on debug builds, false
     * otherwise.
     */
    fun createBaseTrackMap(): TrackMap = TrackMap(
        "is_test_user",
        if (SourcingBase.getInstance().runtimeContext.isDebug) "true" else "false"
    )
}
