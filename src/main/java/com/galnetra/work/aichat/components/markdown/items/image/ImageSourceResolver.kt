/*
 * Turns a raw markdown image source into an ImageSource.
 */
package com.galnetra.work.aichat.components.markdown.items.image

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

import java.net.URLDecoder

object ImageSourceResolver {

    fun resolve(
        rawSource: String,
        linkType: RcLinkType,
        workspaceRoot: String?
    ): ImageSource {
        val source = rawSource.trim()
        // Empty input becomes a RemoteUrl holding an empty string.
        if (source.isEmpty()) return ImageSource.RemoteUrl(source)
        if (source.startsWith("http://") || source.startsWith("https://")) {
            return ImageSource.RemoteUrl(source)
        }
        // Only VPS links are treated as workspace paths; any other link type keeps the raw text as
        // a URL.
        if (linkType != RcLinkType.VPS) {
            return ImageSource.RemoteUrl(source)
        }

        val root = workspaceRoot?.trim().orEmpty()
        if (root.isEmpty()) {
            return ImageSource.PendingVpsWorkspace(source)
        }
        // A path outside the root falls back to RemoteUrl with the trimmed raw source.
        val relativePath = normalizeRelativePath(source, root)
            ?: return ImageSource.RemoteUrl(source)
        return ImageSource.VpsWorkspace(root = root, path = relativePath)
    }

    // Returns the path relative to rootPath, or null if it lies outside of it.
    private fun normalizeRelativePath(raw: String, rootPath: String): String? {
        // "+" is escaped first because URLDecoder would turn it into a space; a decode failure
        // keeps the raw string.
        val decoded = runCatching { URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8") }.getOrDefault(raw)
        var path = decoded.replace("\\", "/")
        if (path.startsWith("file://")) {
            path = path.removePrefix("file://")
        }
        val normalizedRoot = if (rootPath.endsWith("/")) rootPath else "$rootPath/"
        // Absolute paths must sit under the root: with root "/ws", "/ws/img/a.png" becomes
        // "img/a.png", "/ws" becomes "" and then null, and "/wsx/a" is rejected.
        if (path.startsWith("/")) {
            if (path.startsWith(normalizedRoot)) {
                path = path.removePrefix(normalizedRoot)
            } else if (path == rootPath) {
                path = path.removePrefix(rootPath).removePrefix("/")
            } else {
                return null
            }
        }
        // Rejects paths whose ".." steps climb above the root, e.g. "a/../../b" reaches depth -1;
        // ".." segments that stay inside are kept in the result.
        var depth = 0
        path.split("/").forEach { part ->
            if (part == "..") {
                depth--
                if (depth < 0) return null
            } else if (part != ".") {
                if (part.isNotEmpty()) depth++
            }
        }
        if (path.startsWith("./")) {
            path = path.removePrefix("./")
        }
        return path.ifEmpty { null }
    }
}
