/*
 * Turns markdown into chat items in three stages: sanitize, split into segments, then convert the
 * segments using the slot, image, link, workspace and AIGC options. isStreaming is passed only to
 * the first two stages.
 */
package unnamed

import com.galnetra.work.aichat.components.markdown.items.slot.SlotItem
import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

object MarkdownItemParser {

    fun parseMarkdown(
        markdown: String,
        isStreaming: Boolean = false,
        contentSlots: Map<String, SlotItem> = emptyMap(),
        imageArtifactUrls: Map<String, String> = emptyMap(),
        linkType: RcLinkType = RcLinkType.PC,
        workspaceRoot: String? = null,
        aigcSources: Set<String> = emptySet(),
        aigcFallback: Boolean = false,
        sourceKey: String? = null,
    ): List<ChatItemBase> {
        if (markdown.isBlank()) {
            return emptyList()
        }

        // ifBlank returns from parseMarkdown itself, so markdown that sanitizes to blank gives an
        // empty list without being segmented.
        val sanitized =
            MarkdownSanitizer.sanitize(markdown, isStreaming)
                .ifBlank { return emptyList() }

        val segments =
            MarkdownSegmenter.segment(sanitized, isStreaming)

        val items =
            MarkdownSegmentConverter.convertSegments(
                segments = segments,
                contentSlots = contentSlots,
                imageArtifactUrls = imageArtifactUrls,
                linkType = linkType,
                workspaceRoot = workspaceRoot,
                aigcSources = aigcSources,
                aigcFallback = aigcFallback,
            )
        if (sourceKey != null) {
            // index counts every item, not only ChatItem ones. With sourceKey "m", a ChatItem at
            // position 2 gets a key beginning "m/2/" followed by its class's simple name, so the
            // same input always yields the same keys.
            items.forEachIndexed { index, item ->
                if (item is ChatItem) {
                    item.renderKey = "$sourceKey/$index/${item.javaClass.simpleName}"
                    item.renderSourceKey = sourceKey
                }
            }
        }
        return items
    }
}
