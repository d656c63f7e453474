/*
 * Turns a link URL from an HTML preview into an action. Chat links are checked first, then http or
 * https web links, and every other URL falls back to Allow.
 */
package com.galnetra.work.aichat.filepreview

import android.net.Uri
import java.util.Locale
import unnamed.ItemLinkParser

internal object HtmlLinkResolver {

    fun resolve(url: String): FilePreviewHtmlLinkAction {
        ItemLinkParser.parseChatId(url)?.let { return FilePreviewHtmlLinkAction.Open1688IM(it.toLong()) }
        ItemLinkParser.parseIcbuAliId(url)?.let { return FilePreviewHtmlLinkAction.OpenIM(it) }

        return runCatching {
            when (Uri.parse(url).scheme?.lowercase(Locale.ROOT)) {
                "http", "https" -> FilePreviewHtmlLinkAction.OpenWeb(url)
                else -> FilePreviewHtmlLinkAction.Allow
            }
        }.getOrDefault(FilePreviewHtmlLinkAction.Allow)
    }
}
