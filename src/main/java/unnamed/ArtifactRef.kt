/*
 * Describes an artifact taken from a chat message; its names and paths are derived from
 * absolutePath first, then path, then callId. The with methods return copies that keep every other
 * field, contentVersion included.
 */
package unnamed

import com.galnetra.work.aichat.components.artifacts.ArtifactOperation
import com.galnetra.work.aichat.components.artifacts.ArtifactSource
import com.galnetra.work.aichat.components.artifacts.ShareableFile

/**
 * When contentVersion is not given, it joins sourceMessageId and extractedAt with a colon, so
 * message m1 extracted at 42 gives m1:42.
 */
data class ArtifactRef(
    val kind: String = "file",
    val path: String? = null,
    val absolutePath: String? = null,
    val cdnUrl: String? = null,
    val operation: ArtifactOperation,
    val toolName: String? = null,
    val callId: String? = null,
    val source: ArtifactSource,
    val sourceMessageId: String,
    val extractedAt: Long,
    val contentVersion: String = "${sourceMessageId}:${extractedAt}"
) {
    /**
     * With neither path set, this is ? plus callId, or a bare ? if callId is null too.
     */
    val displayName: String get() = absolutePath ?: path ?: "?${callId ?: ""}"
    val resolvedPath: String get() = absolutePath ?: path ?: displayName
    val fileName: String get() {
        val normalized = resolvedPath.replace('\\', '/')
        val name = normalized.substringAfterLast('/')
        // A trailing separator, as in dir/, leaves an empty last segment, so the whole normalized
        // path is returned.
        return name.ifEmpty { normalized }
    }
    val hasAbsolutePath: Boolean get() = absolutePath != null
    val isShareable: Boolean get() = ShareableFile.isSupported(fileName)

    fun withCdnUrl(newCdnUrl: String?): ArtifactRef = copy(cdnUrl = newCdnUrl)
    fun withContentVersion(newContentVersion: String): ArtifactRef = copy(contentVersion = newContentVersion)
    fun withOperation(newOperation: ArtifactOperation): ArtifactRef = copy(operation = newOperation)
}
