/*
 * Holds what is needed to fetch one artifact file for a conversation, and builds a cache key from
 * the download record key, the source version and the optional workspace request.
 */
package unnamed

import com.galnetra.work.aichat.components.markdown.items.image.ConversationRootTracker.Request
import com.galnetra.work.aichat.filepreview.FileDownloadRecordStore
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

data class ArtifactFileRequest(
    val conversationId: String,
    val linkType: RcLinkType,
    val fileName: String,
    val root: String,
    val path: String,
    val cdnUrl: String?,
    val sourceVersion: String,
    val workspaceRequest: Request? = null,
) {
    fun toCacheKey(): String {
        return buildString {
            append(FileDownloadRecordStore.recordKey(conversationId, fileName))
            append('\n')
            append(sourceVersion)
            append('\n')
            // Requests without a workspace request use this fixed marker and an empty root, so one
            // of them differs from another only by record key and version.
            append(workspaceRequest?.generation ?: "non_vps")
            append('\n')
            append(workspaceRequest?.root ?: "")
        }
    }
}
