/*
 * Turns chat UI actions and item displays into analytics events. Most methods build a string map
 * and hand it to UtTrackManager.instance as a click, exposure or custom event. In these maps
 * booleans become "1"/"0", numbers become decimal strings and empty file extensions become
 * "unknown". The track overloads instead route through a business tracker chosen by numeric event
 * id, and reportLinkResolve goes through RemoteEventReporter. The only shared state is the
 * sentEvents set. Card and video-card exposures check it so each conversation, entity and event
 * combination is sent once, until clearSentEvents empties it. reportChatItemArtifacts is the entry
 * point that sorts chat items into those exposure reports.
 */
package unnamed

import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import java.util.Locale

/**
 * Analytics reporting methods.
 *
 * Remote event metrics report via [RemoteEventReporter].
 */
object Analytics {

    /**
     * Sends [event] by its event id: 2101 as a click, 2201 as an exposure, any other id as a
     * custom event, on the current page or, when [page] is given, on that page.
     */
    fun track(event: String, eventId: Int, page: String?, params: Map<String, String>) {
        // The page info is the only per-call choice here: a named page gets its own info object,
        // and a null page falls back to UtTrackManager.getPageTrackInfo().
        val info = page?.let { android.alibaba.support.analytics.UTPageTrackInfo(it) } ?: UtTrackManager.getPageTrackInfo()
        val map = android.alibaba.track.base.model.TrackMap().addMapAll(params)
        val tracker = android.alibaba.track.base.BusinessTrackInterface.getInstance()
        when (eventId) {
            2101 -> tracker.onClickEvent(info, event, map)
            2201 -> tracker.trackExposure(info, event, "1", map)
            else -> tracker.onCustomEvent(info, event, map)
        }
    }

    /**
     * Passes a null page, so the event is attributed to whatever page info UtTrackManager
     * currently reports.
     */
    fun track(event: String, eventId: Int, params: Map<String, String>) = track(event, eventId, null, params)

    /**
     * messageId defaults to the empty string, which is still sent as a key with an empty value
     * rather than being left out.
     */
    fun reportMessageStop(conversationId: String, messageId: String = "") {
        UtTrackManager.instance.trackClick(
            ":::accio_message.stop_clk",
            mapOf(
                "conversationId" to conversationId,
                "chatType" to "direct",
                "messageId" to messageId
            )
        )
    }

    /**
     * The copy and preview events below differ only in event name; both fix source to
     * "table_header".
     */
    fun reportTableCopy(conversationId: String, messageId: String, requestId: String) {
        UtTrackManager.instance.trackClick(
            ":::accio_message.table_copy_clk",
            mapOf(
                "conversationId" to conversationId,
                "messageId" to messageId,
                "requestId" to requestId,
                "source" to "table_header"
            )
        )
    }

    fun reportTablePreview(conversationId: String, messageId: String, requestId: String) {
        UtTrackManager.instance.trackClick(
            ":::accio_message.table_preview_clk",
            mapOf(
                "conversationId" to conversationId,
                "messageId" to messageId,
                "requestId" to requestId,
                "source" to "table_header"
            )
        )
    }

    /**
     * Booleans become strings here: expanded selects "expand" or "collapse", and groupClosed
     * becomes "1" or "0"; for example true, 3, false gives action=expand, toolCount=3,
     * groupClosed=0.
     */
    fun reportToolAggregate(
        conversationId: String,
        expanded: Boolean,
        toolCount: Int,
        groupClosed: Boolean
    ) {
        UtTrackManager.instance.trackClick(
            ":::accio_message.tool_aggregate_clk",
            mapOf(
                "conversationId" to conversationId,
                "action" to if (expanded) "expand" else "collapse",
                "toolCount" to toolCount.toString(),
                "groupClosed" to if (groupClosed) "1" else "0"
            )
        )
    }

    fun reportVideoCardExposure(conversationId: String, itemId: String, source: String) {
        // The dedup key uses itemId with the event tag "video_card_exp", so a video item seen
        // again in the same conversation is not reported a second time.
        if (!isFirstReport(conversationId, itemId, "video_card_exp")) return
        UtTrackManager.instance.trackExposure(
            ":::accio_artifacts.video_card_exp",
            mapOf(
                "conversationId" to conversationId,
                "source" to source
            )
        )
    }

    fun reportVideoPreviewOpen(conversationId: String) {
        // Reuses the generic item click event with a fixed "mp4" extension and "preview" open
        // mode, so video previews are counted alongside other artifact opens.
        reportItemClick(conversationId = conversationId, fileExt = "mp4", openMode = "preview")
    }

    /**
     * Report exposure analytics for artifact card and video chat items.
     */
    fun reportChatItemArtifacts(chatItem: ChatItem) {
        // Only the two item kinds below produce events; every other ChatItem falls into the else
        // branch and sends nothing.
        when (chatItem) {
            is ArtifactCardItem -> {
                val conversationId = chatItem.itemContext.conversationId
                val roundId = chatItem.roundId
                // Each artifact maps to the lowercase text after the last dot of its resolved
                // path; "Report.PDF" gives "pdf", and "README" has no dot, so it gives "" and then
                // "unknown".
                val fileTypes = chatItem.artifacts.map { ref ->
                    val ext = ref.resolvedPath.substringAfterLast('.', "").lowercase(Locale.ROOT)
                    ext.ifEmpty { "unknown" }
                }
                // fileCount is the full artifact count, while reportCardExposure keeps only the
                // first five entries of fileTypes.
                reportCardExposure(
                    conversationId = conversationId,
                    roundId = roundId,
                    fileCount = chatItem.artifacts.size,
                    fileTypes = fileTypes
                )
            }

            is MarkdownVideoItem -> {
                val conversationId = chatItem.itemContext.conversationId
                reportVideoCardExposure(
                    conversationId = conversationId,
                    itemId = chatItem.getUniqueKey(),
                    source = chatItem.source
                )
            }

            else -> Unit
        }
    }

    /**
     * Deduplicate: returns true only the first time this event+id combo is reported.
     */
    private fun isFirstReport(cid: String, entityId: String, event: String): Boolean {
        // Joins the parts with "|"; for example "c1", "artifacts_r7", "card_exp" gives
        // "c1|artifacts_r7|card_exp".
        val key = "$cid|$entityId|$event"
        // A repeated key returns false without touching the set; a new key is recorded before
        // returning true, so only the first caller reports.
        if (sentEvents.contains(key)) return false
        sentEvents.add(key)
        return true
    }

    /**
     * Build common message + conversation tracking params for feedback events.
     */
    fun buildMessageParams(
        conversationId: String,
        messageId: String,
        requestId: String?,
        agentId: String?,
        agentName: String?
    ): Map<String, String> {
        // conversationId and messageId are always present, while the three optional values are
        // added only when non-null and non-blank; a requestId of "  " is omitted entirely.
        return buildMap {
            put("conversationId", conversationId)
            put("messageId", messageId)
            requestId?.takeIf { it.isNotBlank() }?.let { put("requestId", it) }
            agentId?.takeIf { it.isNotBlank() }?.let { put("agentId", it) }
            agentName?.takeIf { it.isNotBlank() }?.let { put("agentName", it) }
        }
    }

    /**
     * Clear the sent-event dedup set.
     */
    fun clearSentEvents() {
        // Once cleared, every card and video exposure can fire again for combinations that were
        // already reported.
        sentEvents.clear()
    }

    /**
     * Resolve share source label based on biz type.
     * - "round" → "message"
     * - else → "header"
     */
    fun resolveShareSource(bizType: String): String {
        // Exact, case-sensitive match: "round" gives "message", but "Round" or "" gives "header".
        return if (bizType == "round") "message" else "header"
    }

    /**
     * Deduplication guard — prevents the same event from being reported multiple
     * times for the same entity within a single conversation.
     */
    private val sentEvents = mutableSetOf<String>()

    /**
     * Report artifact card exposure (one event per round).
     * Deduplicates by (conversationId, roundId, event).
     */
    fun reportCardExposure(
        conversationId: String,
        roundId: String,
        fileCount: Int,
        fileTypes: List<String>
    ) {
        // The round id is prefixed with "artifacts_" and paired with "card_exp", so one card
        // exposure goes out per conversation and round; with seven artifacts it sends fileCount
        // "7" and only five comma-joined types.
        if (!isFirstReport(conversationId, "artifacts_$roundId", "card_exp")) return
        UtTrackManager.instance.trackExposure(
            ":::accio_artifacts.card_exp",
            mapOf(
                "conversationId" to conversationId,
                "roundId" to roundId,
                "fileCount" to fileCount.toString(),
                "fileTypes" to fileTypes.take(5).joinToString(",")
            )
        )
    }

    /**
     * Report artifact item click.
     */
    fun reportArtifactClick(
        conversationId: String,
        ref: ArtifactRef,
        source: String
    ) {
        // fileType comes from FileIconResolver.extractExtension on the file name, and unlike the
        // other extension fields no "unknown" fallback is applied here.
        UtTrackManager.instance.trackClick(
            ":::accio_message.artifact_clk",
            mapOf(
                "conversationId" to conversationId,
                "fileName" to ref.fileName,
                "fileType" to FileIconResolver.extractExtension(ref.fileName),
                "source" to source
            )
        )
    }

    /**
     * Report artifact item click.
     */
    fun reportItemClick(conversationId: String, fileExt: String, openMode: String) {
        // An empty fileExt is sent as "unknown"; openMode passes through unchanged.
        UtTrackManager.instance.trackClick(
            ":::accio_artifacts.item_click",
            mapOf(
                "conversationId" to conversationId,
                "file_ext" to fileExt.ifEmpty { "unknown" },
                "open_mode" to openMode
            )
        )
    }

    /**
     * Report artifact panel toggle: panel opened.
     */
    fun reportPanelToggle(conversationId: String, artifactCount: Int, source: String) {
        // Sent as an exposure rather than a click, with action fixed to "open"; the event has no
        // close variant.
        UtTrackManager.instance.trackExposure(
            ":::accio_artifacts.panel_toggle",
            mapOf(
                "action" to "open",
                "conversationId" to conversationId,
                "artifactCount" to artifactCount.toString(),
                "source" to source
            )
        )
    }

    /**
     * Report artifact prefetch result.
     */
    fun reportPrefetchResult(
        conversationId: String,
        fileType: String,
        success: Boolean,
        sourceChannel: String,
        costMs: Long,
        error: String
    ) {
        // success becomes "1" or "0" and costMs becomes a decimal string; an empty fileType is
        // sent as "unknown", while error is passed as given.
        UtTrackManager.instance.trackCustom(
            ":::accio_artifacts.prefetch_result",
            mapOf(
                "conversationId" to conversationId,
                "fileType" to fileType.ifEmpty { "unknown" },
                "success" to if (success) "1" else "0",
                "sourceChannel" to sourceChannel,
                "costMs" to costMs.toString(),
                "error" to error
            )
        )
    }

    /**
     * Report "Show all" click on artifacts.
     */
    fun reportShowAllClick(conversationId: String, roundId: String, fileCount: Int) {
        UtTrackManager.instance.trackClick(
            ":::accio_artifacts.showall_clk",
            mapOf(
                "conversationId" to conversationId,
                "roundId" to roundId,
                "fileCount" to fileCount.toString()
            )
        )
    }

    /**
     * Report share button click.
     */
    fun reportShareClick(conversationId: String, bizType: String) {
        // The conversation id travels as bizId, and source is derived from bizType through
        // resolveShareSource.
        UtTrackManager.instance.trackClick(
            ":::accio_share.share_btn_clk",
            mapOf(
                "bizType" to bizType,
                "bizId" to conversationId,
                "source" to resolveShareSource(bizType)
            )
        )
    }

    /**
     * Report share success.
     */
    fun reportShareSuccess(
        conversationId: String,
        messageId: String,
        bizType: String,
        shareUrl: String,
        costMs: Long
    ) {
        // The success event carries the conversation id twice, as bizId and as conversationId,
        // plus the message id and resulting share URL.
        UtTrackManager.instance.trackCustom(
            ":::accio_share.create_succ",
            mapOf(
                "bizType" to bizType,
                "bizId" to conversationId,
                "conversationId" to conversationId,
                "messageId" to messageId,
                "shareUrl" to shareUrl,
                "source" to resolveShareSource(bizType),
                "costMs" to costMs.toString()
            )
        )
    }

    /**
     * Report share failure.
     */
    fun reportShareFail(conversationId: String, bizType: String, costMs: Long, error: String) {
        // The failure event omits messageId and shareUrl but keeps the same bizType-derived source
        // as the click and success events.
        UtTrackManager.instance.trackCustom(
            ":::accio_share.create_fail",
            mapOf(
                "bizType" to bizType,
                "bizId" to conversationId,
                "source" to resolveShareSource(bizType),
                "costMs" to costMs.toString(),
                "error" to error
            )
        )
    }

    /**
     * Report file share button click (file preview toolbar).
     */
    fun reportFileShareClick(conversationId: String, fileExt: String, fileName: String) {
        // All file share events fix source to "file_preview_toolbar" and replace an empty
        // extension with "unknown".
        UtTrackManager.instance.trackClick(
            ":::accio_file_share.share_btn_clk",
            mapOf(
                "source" to "file_preview_toolbar",
                "file_ext" to fileExt.ifEmpty { "unknown" },
                "file_name" to fileName,
                "conversationId" to conversationId
            )
        )
    }

    /**
     * Report file share success.
     */
    fun reportFileShareSuccess(conversationId: String, fileExt: String, fileName: String, costMs: Long) {
        // The success event adds costMs as a decimal string to the same fields as the click event.
        UtTrackManager.instance.trackCustom(
            ":::accio_file_share.create_succ",
            mapOf(
                "source" to "file_preview_toolbar",
                "file_ext" to fileExt.ifEmpty { "unknown" },
                "file_name" to fileName,
                "conversationId" to conversationId,
                "costMs" to costMs.toString()
            )
        )
    }

    /**
     * Report file share failure.
     */
    fun reportFileShareFail(conversationId: String, fileExt: String, fileName: String, costMs: Long, error: String) {
        // The failure event sends the same fields as success plus the error text.
        UtTrackManager.instance.trackCustom(
            ":::accio_file_share.create_fail",
            mapOf(
                "source" to "file_preview_toolbar",
                "file_ext" to fileExt.ifEmpty { "unknown" },
                "file_name" to fileName,
                "conversationId" to conversationId,
                "costMs" to costMs.toString(),
                "error" to error
            )
        )
    }

    /**
     * Report file upload success.
     */
    fun reportUploadSuccess(conversationId: String, fileExt: String, fileName: String) {
        // The upload success event uses the same shape as the share click but is sent as a custom
        // event.
        UtTrackManager.instance.trackCustom(
            ":::accio_file_share.upload_succ",
            mapOf(
                "source" to "file_preview_toolbar",
                "file_ext" to fileExt.ifEmpty { "unknown" },
                "file_name" to fileName,
                "conversationId" to conversationId
            )
        )
    }

    /**
     * Report copy button click.
     */
    fun reportCopyClick(conversationId: String, messageId: String, messageRole: String, source: String) {
        // messageRole and source pass through unchanged, so callers decide their values.
        UtTrackManager.instance.trackClick(
            ":::accio_message.copy_clk",
            mapOf(
                "conversationId" to conversationId,
                "messageId" to messageId,
                "messageRole" to messageRole,
                "source" to source
            )
        )
    }

    /**
     * Report message feedback events.
     */
    fun reportFeedback(
        conversationId: String,
        messageId: String,
        requestId: String?,
        agentId: String?,
        agentName: String?,
        userFeedback: String,
        cancelled: Boolean
    ) {
        // The `+` operator merges the shared message params with two feedback keys; on a key clash
        // the right map wins, but buildMessageParams never produces userFeedback or state.
        val payload = buildMessageParams(
            conversationId,
            messageId,
            requestId,
            agentId,
            agentName
        ) + mapOf(
            "userFeedback" to userFeedback,
            "state" to if (cancelled) "cancelled" else "active"
        )
        // cancelled maps to state "cancelled" and otherwise to "active", and both are sent under
        // the same user_feedback click event.
        UtTrackManager.instance.trackClick(":::accio_message.user_feedback", payload)
    }

    /**
     * Report session delete click.
     */
    fun reportSessionDelete(conversationId: String, rcLinkType: String) {
        // Both session menu events fix source to "chat_more_menu"; rcLinkType here is a plain
        // string supplied by the caller.
        UtTrackManager.instance.trackClick(
            ":::accio_message.session_delete_clk",
            mapOf(
                "conversationId" to conversationId,
                "rcLinkType" to rcLinkType,
                "source" to "chat_more_menu"
            )
        )
    }

    /**
     * Report session pin/unpin click.
     */
    fun reportSessionPin(conversationId: String, action: String) {
        // action is forwarded as given, so the pin and unpin values come from the caller.
        UtTrackManager.instance.trackClick(
            ":::accio_message.session_pin_clk",
            mapOf(
                "conversationId" to conversationId,
                "action" to action,
                "source" to "chat_more_menu"
            )
        )
    }

    /**
     * Report more menu exposure.
     */
    fun reportMoreMenuExposure(
        conversationId: String,
        isPinned: Boolean
    ) {
        // isPinned is encoded as "1" or "0".
        UtTrackManager.instance.trackExposure(
            ":::accio_message.more_menu_exp",
            mapOf(
                "conversationId" to conversationId,
                "isPinned" to if (isPinned) "1" else "0"
            )
        )
    }

    /**
     * Report retry click.
     */
    fun reportRetryClick(
        conversationId: String,
        messageId: String,
        hasAttachments: Boolean,
        skillCount: Int,
        pluginCount: Int
    ) {
        // chatType is fixed to "direct", as in reportMessageStop; hasAttachments becomes "1" or
        // "0" and both counts become decimal strings.
        UtTrackManager.instance.trackClick(
            ":::accio_message.retry_clk",
            mapOf(
                "conversationId" to conversationId,
                "messageId" to messageId,
                "chatType" to "direct",
                "hasAttachments" to if (hasAttachments) "1" else "0",
                "skillCount" to skillCount.toString(),
                "pluginCount" to pluginCount.toString()
            )
        )
    }

    // ── Navigation Analytics ──

    /**
     * Report nav file button click.
     */
    fun reportNavFileClick(conversationId: String) {
        // The only parameter is the conversation id.
        UtTrackManager.instance.trackClick(
            ":::accio_artifacts.nav_file_clk",
            mapOf("conversationId" to conversationId)
        )
    }

    // ── Remote Event Reporting ──

    /**
     * Report rcLink resolve success or failure.
     */
    fun reportLinkResolve(
        linkType: RcLinkType,
        conversationId: String,
        status: String,
        errorCode: String? = null,
    ) {
        // This event bypasses UtTrackManager and goes to RemoteEventReporter as a tech event.
        RemoteEventReporter.trackTechEvent(
            "conversation_context_resolve",
            buildMap {
                // The enum constant's name is sent as rcLinkType.
                put("rcLinkType", linkType.name)
                put("conversationId", conversationId)
                put("status", status)
                // errorCode is added only when non-null, so an empty string is still sent while
                // null drops the key.
                if (errorCode != null) put("errorCode", errorCode)
            }
        )
    }
}
