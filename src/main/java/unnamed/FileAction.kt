package unnamed

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

/**
 * File link navigation actions
 */
sealed class FileAction {
    /**
     * Open a page
     *
     * @property conversationId Conversation ID
     * @property fileName File name
     * @property requestId Request ID
     * @property linkType Type of the link
     * @property root Page root path
     * @property path Page path
     */
    data class OpenPage(
        val conversationId: String,
        val fileName: String,
        val requestId: String = "",
        val linkType: RcLinkType,
        val root: String = "",
        val path: String = ""
    ) : FileAction()

    /**
     * Open a URL
     *
     * @property fileName File name
     * @property url Page URL
     * @property requestId Request ID
     * @property linkType Type of the link
     */
    data class OpenUrl(
        val fileName: String,
        val url: String,
        val requestId: String = "",
        val linkType: RcLinkType
    ) : FileAction()

    /**
     * Operation failed
     *
     * @property fileName File name
     * @property message Failure message
     * @property requestId Request ID
     */
    data class Failed(
        val fileName: String,
        val message: String,
        val requestId: String = ""
    ) : FileAction()
}
