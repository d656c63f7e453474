/*
 * Describes a markdown image by conversation, file path, optional CDN URL and version, plus a
 * suspending fallback.
 */
package unnamed

import com.galnetra.work.aichat.components.markdown.items.image.ImageSource

class MarkdownImageSource(
    val conversationId: String,
    val filePath: String,
    val cdnUrl: String?,
    val contentVersion: String,
    val resolveFallback: suspend () -> ImageSource,
)
