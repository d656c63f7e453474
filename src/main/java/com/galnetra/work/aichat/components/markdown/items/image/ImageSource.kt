/*
 * Models where a markdown image comes from: a remote URL, a path inside a known workspace root, or
 * a workspace path whose root is not yet known.
 */
package com.galnetra.work.aichat.components.markdown.items.image

sealed class ImageSource {
    /**
     * Prefixes keep the three kinds apart; a pending key holds only the path, so it differs from
     * the key of the same path once resolved.
     */
    fun getCacheKey(): String {
        return when (this) {
            is RemoteUrl -> "remote:$url"
            is PendingVpsWorkspace -> "vps-pending:$path"
            is VpsWorkspace -> "vps:$root/$path"
        }
    }

    data class RemoteUrl(
        val url: String
    ): ImageSource()

    data class VpsWorkspace(
        val root: String,
        val path: String
    ): ImageSource()

    data class PendingVpsWorkspace(
        val path: String
    ) : ImageSource()
}
