package com.galnetra.work.aichat.filepreview

/**
 * 文件预览中点击 HTML 富文本链接时的行为意图定义。
 */
sealed interface FilePreviewHtmlLinkAction {

    /** 按 aliId 打开 IM 会话。 */
    data class OpenIM(val aliId: String) : FilePreviewHtmlLinkAction

    /** 按 havanaId 打开 IM 会话。 */
    data class Open1688IM(val havanaId: Long) : FilePreviewHtmlLinkAction

    /** 打开网页链接。 */
    data class OpenWeb(val url: String) : FilePreviewHtmlLinkAction

    /** 其它 URL 放行。 */
    data object Allow : FilePreviewHtmlLinkAction
}
