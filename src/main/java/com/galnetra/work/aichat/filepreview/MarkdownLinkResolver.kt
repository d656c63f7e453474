/*
 * Maps a markdown link to an action by reusing the HTML resolver. Chat and web results carry over
 * with the same values. Links the HTML resolver would allow are resolved as paths relative to the
 * current file.
 */
package com.galnetra.work.aichat.filepreview

import unnamed.FilePathUtil

internal object MarkdownLinkResolver {
    fun resolve(url: String, currentFilePath: String): FilePreviewMarkdownLinkAction {
        return when (val action = HtmlLinkResolver.resolve(url)) {
            is FilePreviewHtmlLinkAction.Open1688IM -> FilePreviewMarkdownLinkAction.Open1688IM(action.havanaId)
            is FilePreviewHtmlLinkAction.OpenIM -> FilePreviewMarkdownLinkAction.OpenIM(action.aliId)
            is FilePreviewHtmlLinkAction.OpenWeb -> FilePreviewMarkdownLinkAction.OpenWeb(action.url)
            FilePreviewHtmlLinkAction.Allow -> {
                val resolvedPath = FilePathUtil.resolveUrlForFile(
                    currentFilePath,
                    url,
                )
                // When path resolution returns null, no file is opened and the link is reported as
                // Unsupported.
                if (resolvedPath != null) {
                    FilePreviewMarkdownLinkAction.OpenWorkspaceFile(resolvedPath)
                } else {
                    FilePreviewMarkdownLinkAction.Unsupported
                }
            }
        }
    }
}
