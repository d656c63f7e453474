package com.galnetra.work.sdk.aichat.share

/**
 * What a share link shows: a conversation (all of it or one turn) or one file, with its page meta.
 * Serialized as JSON into the share request.
 */
data class ShareSnapshot(
    val kind: String,
    val scope: String,
    val meta: Meta,
    val messages: List<ShareMessage>?,
    val settings: Settings,
    val file: FilePayload? = null,
) {
    data class Meta(
        val title: String,
        val createdAt: Long,
        val lastModified: Long,
        val sharedBy: String,
        val agentId: String? = null,
        val agentName: String? = null,
        val agentAvatar: String? = null,
    )

    /** Who may open the link. */
    data class Settings(val visibility: String)

    data class FilePayload(
        val fileKind: String,
        val fileName: String,
        val filePath: String,
        val mimeType: String?,
        val fileUrl: String,
        val fileSize: Long,
        val uploadedName: String?,
        val webviewPreviewMimeType: String?,
    )
}
