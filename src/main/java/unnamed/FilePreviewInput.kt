/*
 * Carries what a file preview request needs; root and path default to empty when not supplied.
 */
package unnamed

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

data class FilePreviewInput(
    val linkType: RcLinkType,
    val requestId: String,
    val conversationId: String,
    val fileName: String,
    val root: String = "",
    val path: String = ""
)
