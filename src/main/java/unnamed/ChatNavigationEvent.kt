package unnamed

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

/** Navigation the chat view model asks its screen to perform. */
sealed class ChatNavigationEvent {
    /** Open a workspace file of [conversationId]. */
    data class OpenFile(
        val conversationId: String,
        val filePath: String,
        val requestId: String,
        val linkType: RcLinkType,
        val relativePath: String,
        val absolutePath: String,
    ) : ChatNavigationEvent()
}
