package unnamed

import com.galnetra.work.aichat.components.markdown.SegmentType
import com.galnetra.work.aichat.components.markdown.items.image.MarkdownImageItem
import com.galnetra.work.aichat.components.markdown.items.image.ImageSourceResolver
import com.galnetra.work.aichat.components.markdown.items.slot.SlotItem
import com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel.SourcingScenario
import com.galnetra.work.aichat.components.markdown.items.table.MdTableItem
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

/**
 * Converts [MarkdownSegment] data into [ChatItem2] instances.
 *
 * Each segment produces zero or more ChatItem2s (zero for
 * unsupported / empty segments). Resolves slot IDs to actual slot data via
 * a lookup map.
 */
object MarkdownSegmentConverter {

    /**
     * Convert a list of segments into a flat list of ChatItem2s.
     * Adjacent MarkdownTextItems are merged into one.
     *
     * @param segments  parsed markdown segments
     * @param contentSlots  slot lookup map for SLOT segments (slotId → SlotItem)
     * @param imageArtifactUrls  mapping from image URL placeholder → resolved URL
     * @param linkType  current link type for image resolution
     * @param workspaceRoot  workspace root for artifact path resolution
     * @param aigcSources sources treated as AIGC
     * @param aigcFallback when true, every image is marked as AIGC
     */
    fun convertSegments(
        segments: List<MarkdownSegment>,
        contentSlots: Map<String, SlotItem> = emptyMap(),
        imageArtifactUrls: Map<String, String> = emptyMap(),
        linkType: RcLinkType = RcLinkType.PC,
        workspaceRoot: String? = null,
        aigcSources: Set<String> = emptySet(),
        aigcFallback: Boolean = false
    ): List<ChatItem2> {
        val result = mutableListOf<ChatItem2>()
        for (segment in segments) {
            val items = convertSegment(
                segment,
                contentSlots,
                imageArtifactUrls,
                linkType,
                workspaceRoot,
                aigcSources,
                aigcFallback
            )
            for (newItem in items) {
                // Merge adjacent MarkdownTextItems.
                if (newItem is MarkdownTextItem
                    && result.lastOrNull() is MarkdownTextItem
                ) {
                    val last = result.removeAt(result.lastIndex) as MarkdownTextItem
                    result.add(MarkdownTextItem(
                        last.rawText + "\n\n" + (newItem as MarkdownTextItem).rawText,
                        tablePrefix = last.tablePrefix
                    ))
                } else {
                    // If a table item is before this text and the text (ignoring trailing
                    // whitespace) ends with |, attach the table as tablePrefix
                    val tableBefore = result.lastOrNull() as? MdTableItem
                    if (newItem is MarkdownTextItem && tableBefore != null && newItem.rawText.trimEnd().endsWith("|")) {
                        result.add(newItem.copy(tablePrefix = tableBefore.rawTableText))
                    } else {
                        result.add(newItem)
                    }
                }
            }
        }
        return result
    }

    /** Convert a single segment into a ChatItem2 list (usually size 1). */
    fun convertSegment(
        segment: MarkdownSegment,
        contentSlots: Map<String, SlotItem>,
        imageArtifactUrls: Map<String, String>,
        linkType: RcLinkType = RcLinkType.PC,
        workspaceRoot: String? = null,
        aigcSources: Set<String> = emptySet(),
        aigcFallback: Boolean = false
    ): List<ChatItem2> {
        return when (segment.type) {
            SegmentType.TEXT -> {
                val text = segment.body.trim()
                if (text.isEmpty()) emptyList()
                else listOf(MarkdownTextItem(text))
            }

            SegmentType.TABLE -> {
                listOf(MdTableItem(segment.body, aigcSources, linkType, workspaceRoot, imageArtifactUrls))
            }

            SegmentType.IMAGE -> {
                val placeholder = segment.metaMap["url"] ?: ""
                // Resolve placeholder → actual URL from artifacts
                val resolvedUrl = imageArtifactUrls[placeholder] ?: placeholder
                if (resolvedUrl.isEmpty()) {
                    emptyList()
                } else {
                    val resolved = ImageSourceResolver.resolve(resolvedUrl, linkType, workspaceRoot)
                    val isAigc = aigcFallback
                        || placeholder in aigcSources
                        || resolvedUrl in aigcSources
                    listOf(MarkdownImageItem(imageSource = resolved, isAiGenerated = isAigc))
                }
            }

            SegmentType.MERMAID -> {
                emptyList()
            }

            SegmentType.GITHUB_ALERT -> {
                emptyList()
            }

            SegmentType.CODE_BLOCK -> {
                listOf(CodeBlockChatItem(
                    code = segment.body,
                    language = segment.metaMap["language"]
                ))
            }

            SegmentType.TOOL_LINE -> {
                listOf(ToolLineItem(
                    name = segment.metaMap["name"] ?: "",
                    desc = segment.metaMap["description"] ?: ""
                ))
            }

            SegmentType.PRODUCT_PREVIEW -> {
                listOf(MarkdownTextItem(segment.body))
            }

            SegmentType.MATH_BLOCK -> {
                val latex = segment.body.trim()
                if (latex.isEmpty()) emptyList()
                else listOf(MathBlockItem(latex))
            }

            SegmentType.FOLLOW_UP -> {
                val questions = segment.body.split("\n")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                if (questions.isEmpty()) emptyList()
                else listOf(MarkdownFollowUpChatItem(questions))
            }

            SegmentType.SLOT -> {
                val slotId = segment.metaMap["slotId"]
                val slotItem = slotId?.let { contentSlots[it] }
                when (slotItem) {
                    is ManageReceptionItem -> listOf(slotItem.copy())
                    is SlotItemVariant -> listOf(slotItem.copy())
                    is MultiChannelSourcingSlotItem -> {
                        buildSourcingItems(slotId ?: "", slotItem)
                    }
                    else -> emptyList()
                }
            }

            SegmentType.WIDGET -> {
                val html = segment.body
                if (html.isBlank()) emptyList()
                else {
                    listOf(WidgetChatItem(
                        code = html,
                        title = segment.metaMap["title"],
                        isStreaming = segment.metaMap["completed"] != "true"
                    ))
                }
            }
        }
    }

    /**
     * Build ChatItem2s from a multi-channel sourcing slot.
     * Produces a single supplier or product card.
     */
    private fun buildSourcingItems(
        slotId: String,
        slotItem: MultiChannelSourcingSlotItem
    ): List<ChatItem2> {
        if (slotItem.channels.isEmpty()) return emptyList()

        val items = mutableListOf<ChatItem2>()

        val accordion: ChatItem2 = if (slotItem.scenario == SourcingScenario.SUPPLIER) {
            MultiChannelSupplierCard(
                query = slotItem.query,
                channels = slotItem.channels,
                slotId = slotId
            )
        } else {
            MultiChannelProductCard(
                query = slotItem.query,
                channels = slotItem.channels,
                slotId = slotId
            )
        }
        items.add(accordion)

        return items
    }
}
