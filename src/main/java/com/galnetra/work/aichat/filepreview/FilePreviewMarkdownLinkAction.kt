/*
 * Lists the actions a tapped markdown link in a file preview can map to: a chat, a web page, a
 * workspace file, or nothing.
 */
package com.galnetra.work.aichat.filepreview

internal sealed interface FilePreviewMarkdownLinkAction {
    data class Open1688IM(val havanaId: Long) : FilePreviewMarkdownLinkAction
    data class OpenIM(val aliId: String) : FilePreviewMarkdownLinkAction
    data class OpenWeb(val url: String) : FilePreviewMarkdownLinkAction
    data class OpenWorkspaceFile(val filePath: String) : FilePreviewMarkdownLinkAction
    data object Unsupported : FilePreviewMarkdownLinkAction
}
