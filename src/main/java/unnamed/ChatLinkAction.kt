/*
 * Sealed set of actions that a chat link can resolve to, where each case carries only the values
 * needed to perform that action, so a `when` over it must cover every case.
 */
package unnamed

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

sealed class ChatLinkAction {
    data class Open1688IM(val havanaId: Long) : ChatLinkAction()
    data class OpenWeb(val url: String) : ChatLinkAction()
    data class OpenFile(
        val conversationId: String,
        val requestId: String,
        val linkType: RcLinkType,
        val fileName: String,
        val root: String,
        val path: String,
    ) : ChatLinkAction()

    data class OpenIMByActiveAliId(val aliId: String) : ChatLinkAction()

    data class PlayVideo(
        val url: String,
        val conversationId: String
    ) : ChatLinkAction()

    /**
     * Keeps only the raw url, unlike the other cases, which carry parsed fields.
     */
    data class Unsupported(val url: String) : ChatLinkAction()
}
