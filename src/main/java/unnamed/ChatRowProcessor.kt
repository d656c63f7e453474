/*
 * Turns streamed row events into chat messages held in MessageStore. startRow creates a pending,
 * streaming row, applyRowDelta appends content and reasoning to it, and finalizeRow sets its
 * status, final content and merged tool calls. Events may be lost or arrive out of order, so a
 * delta without a start rebuilds a minimal row, and a finalize without a start builds a complete
 * row when it carries results. A user start is merged into a matching optimistic bubble, and a
 * duplicate assistant finalize is folded into the primary bubble and then removed.
 */
package unnamed

import com.galnetra.work.sdk.aichat.local.AIChatLocalDataSource
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.model.RowDeltaPayload
import com.galnetra.work.sdk.aichat.model.RowFinalizePayload
import com.galnetra.work.sdk.aichat.model.RowStartPayload
import com.galnetra.work.sdk.aichat.model.Status
import com.galnetra.work.sdk.aichat.model.ToolCallSpec
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * 行级事件处理器：将 row.start/delta/finalize 等事件写入 MessageStore。
 */
object ChatRowProcessor {

    private const val TAG = "AccioWork-ChatFlow"

    private var localDataSource: AIChatLocalDataSource? = null
    private var scope: CoroutineScope? = null

    /**
     * Stores the data source and builds a scope on the default dispatcher; the SupervisorJob keeps
     * one failed child from cancelling its siblings.
     */
    fun init(local: AIChatLocalDataSource) {
        localDataSource = local
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }

    /**
     * Cancels the scope's children and clears both references, so init must run again before they
     * are set.
     */
    fun release() {
        scope?.cancel()
        scope = null
        localDataSource = null
    }

    fun startRow(payload: RowStartPayload) {
        val cid = payload.conversationId

        // 若已存在相同 rowId，跳过
        MessageStore.findByRowId(cid, payload.rowId)?.let {
            return
        }

        // 乐观用户气泡合并：就地更新匹配到的乐观气泡，避免创建新气泡导致重复。
        if (payload.role == Role.USER) {
            val optimistic = findMatchingUserMessage(payload)
            if (optimistic != null) {
                // The payload's requestId is used only when it is non-blank; a null or blank value
                // keeps the optimistic bubble's value. messageId and iterationId follow the same
                // rule on the next lines.
                val mergedRequestId = payload.requestId?.takeIf { it.isNotBlank() } ?: optimistic.requestId
                val mergedMessageId = payload.messageId.ifBlank { optimistic.messageId }
                // The merged bubble is finalized and not streaming straight away because the user
                // text is already complete locally. It also takes the server rowId, which makes
                // findMatchingUserMessage treat it as claimed from now on.
                val merged = optimistic.copy(
                    rowId = payload.rowId,
                    requestId = mergedRequestId,
                    messageId = mergedMessageId,
                    streaming = false,
                    finalized = true,
                    iterationId = payload.iterationId.takeIf { it.isNotBlank() } ?: optimistic.iterationId,
                )
                MessageStore.upsertMessage(cid, merged)
                DplLogger.logVerbose(TAG, "merge_optimistic_user cid=${cid} rowId=${payload.rowId} messageId=${merged.messageId ?: ""} requestId=${merged.requestId ?: ""}")
                // Unlike the fresh-row path below, this merge notifies ConversationRepository and
                // then returns, so no second bubble is created.
                ConversationRepository.onMessageAppended(cid, merged)
                return
            }
        }

        // RowIdParser derives uniqueId, messageId and iterationId from the rowId and messageId. A
        // non-blank iterationId in the payload still takes precedence below.
        val identity = RowIdParser.synthesizeIdentity(payload.rowId, payload.messageId)

        // The id is set to the rowId, the same value later passed to findByRowId. The row starts
        // empty, streaming and PENDING until deltas and a finalize arrive.
        val message = ChatMessage(
            id = payload.rowId,
            conversationId = cid,
            uniqueId = identity.uniqueId,
            messageId = identity.messageId ?: "",
            requestId = payload.requestId,
            rowId = payload.rowId,
            iterationId = payload.iterationId.takeIf { it.isNotBlank() } ?: identity.iterationId ?: "",
            role = payload.role,
            content = "", // 初始化为空，由 row.delta 事件增量填充
            toolCallId = payload.toolCallId,
            toolName = payload.toolName,
            streaming = true,
            finalized = false,
            status = Status.PENDING,
            agentId = payload.agentId,
            ts = payload.ts,
            refCards = payload.refCards,
        )

        MessageStore.upsertMessage(cid, message)
    }

    fun applyRowDelta(payload: RowDeltaPayload) {
        val cid = payload.conversationId
        // If no row exists, a minimal one is rebuilt from the delta. If the rebuild is refused
        // because that turn has already finished, the delta is dropped.
        val existing = MessageStore.findByRowId(cid, payload.rowId)
            ?: recreateOrphanRow(payload)
            ?: return

        // Deltas for a finalized row are ignored, so a late delta cannot change content that
        // finalize already set.
        if (existing.finalized) return

        // appendStreamingText builds the updated message from both deltas. Its content and
        // reasoning are then overwritten below with the existing value plus the delta.
        val updated = MessageStore.appendStreamingText(
        existing,
        payload.reasoningDelta,
        payload.contentDelta,
    )

    // 基于 existing（旧值）+ delta 拼接最新内容。
    val newContent = existing.content + payload.contentDelta
    // Reasoning stays unchanged when the delta is empty. Otherwise the delta is appended to
    // resolvedReasoning, with null treated as empty; for example, "ab" plus "c" gives "abc".
    val newReasoning = if (payload.reasoningDelta.isEmpty()) existing.reasoning
                      else ((existing.resolvedReasoning ?: "") + payload.reasoningDelta)
    // A null or blank messageId keeps the existing one. requestId likewise needs a non-blank
    // value, and agentId a non-null value, to replace the old one.
    val latestMessageId = if (payload.messageId.isNullOrBlank()) existing.messageId else payload.messageId

    val latest = updated.copy(
        content = newContent,
        reasoning = newReasoning,
        messageId = latestMessageId,
        requestId = payload.requestId?.takeIf { it.isNotBlank() } ?: existing.requestId,
        agentId = payload.agentId ?: existing.agentId,
    )

    MessageStore.upsertMessage(cid, latest)
    }

    /**
     * 当 orphan delta 到达时（对应 row.start 丢失的防御），
     * 自动从 payload 重建最小化的 ChatMessage，确保后续 delta 能被正常应用。
     * messageId 作为识别身份：若已收到同 messageId 的 done 行，返回 null 避免重复插入。
     */
    private fun recreateOrphanRow(payload: RowDeltaPayload): ChatMessage? {
        // Role is inferred from the rowId: "/user" gives USER, otherwise "/tool" gives TOOL,
        // otherwise ASSISTANT. A rowId that contains both markers is USER because that test comes
        // first.
        val role = when {
            payload.rowId.contains("/user") -> Role.USER
            payload.rowId.contains("/tool") -> Role.TOOL
            else -> Role.ASSISTANT
        }

        // 优先使用 messageId，否则从 rowId 中解析
        val effectiveMsgId = payload.messageId?.takeIf { it.isNotBlank() }
            ?: payload.rowId.takeIf { it.count { c -> c == '/' } >= 2 }
                ?.substringAfter('/')?.takeIf { it.isNotBlank() }

        // 避免为已结束的轮次重建气泡
        if (!effectiveMsgId.isNullOrBlank()) {
            // A finalized message with the same role and messageId means the turn already ended,
            // so null is returned and the caller drops the delta.
            val existingDone = MessageStore.getMessages(payload.conversationId).any {
                it.role == role &&
                    it.messageId == effectiveMsgId &&
                    it.finalized
            }
            if (existingDone) return null
        }

        val identity = RowIdParser.synthesizeIdentity(payload.rowId, effectiveMsgId ?: payload.messageId)

        // toolCallId, toolName and refCards are not carried by a delta, so they are not set here,
        // unlike in startRow.
        val message = ChatMessage(
            id = payload.rowId,
            conversationId = payload.conversationId,
            uniqueId = identity.uniqueId,
            messageId = identity.messageId ?: payload.messageId,
            requestId = payload.requestId,
            rowId = payload.rowId,
            iterationId = identity.iterationId,
            role = role,
            content = "",
            streaming = true,
            finalized = false,
            status = Status.PENDING,
            agentId = payload.agentId,
            ts = payload.ts,
        )
        MessageStore.upsertMessage(payload.conversationId, message)

        // Logged at error level because the row's start was missing or the row had been removed.
        DplLogger.logError(
            TAG,
            "recreate_row_for_orphan_delta cid=${payload.conversationId} rowId=${payload.rowId} role=${role} messageId=${payload.messageId} -- row.start 缺失或宿主行被误清，已重建以避免后续 delta 全部丢弃"
        )

        return message
    }

    fun finalizeRow(payload: RowFinalizePayload) {
        val cid = payload.conversationId
        val existing = MessageStore.findByRowId(cid, payload.rowId)

        if (existing == null) {
            // finalize 来时 rowId 未存在（row.start 未到达或被丢弃）。
            // 有 finalContent 或 toolCalls 就值得保留，合成新行补录完整结果。
            if (payload.finalContent != null || !payload.toolCalls.isNullOrEmpty()) {
                val status = parseStatus(payload.status)
                val identity = RowIdParser.synthesizeIdentity(payload.rowId, payload.messageId)
                // The synthesized row is complete at once: finalized, not streaming, with final
                // content, tool calls, status and ext. Its role is inferred from the rowId as in
                // recreateOrphanRow.
                val synthetic = ChatMessage(
                    id = payload.rowId,
                    conversationId = cid,
                    uniqueId = identity.uniqueId,
                    messageId = identity.messageId,
                    requestId = payload.requestId,
                    rowId = payload.rowId,
                    iterationId = identity.iterationId,
                    role = when {
                        payload.rowId.contains("/user") -> Role.USER
                        payload.rowId.contains("/tool") -> Role.TOOL
                        else -> Role.ASSISTANT
                    },
                    content = payload.finalContent ?: "",
                    toolCalls = payload.toolCalls,
                    streaming = false,
                    finalized = true,
                    status = status,
                    timeCost = payload.timeCost,
                    agentId = payload.agentId,
                    ts = payload.ts,
                    ext = payload.ext,
                )
                MessageStore.upsertMessage(cid, synthetic)
                DplLogger.logError(TAG, "synthesize_finalize_row cid=${cid} rowId=${payload.rowId} status=${status} contentLen=${synthetic.content.length} toolCalls=${synthetic.toolCalls?.size ?: 0} messageId=${synthetic.messageId ?: ""}")
            } else {
                DplLogger.logError(TAG, "drop_finalize_missing_start cid=${cid} rowId=${payload.rowId} status=${payload.status} messageId=${payload.messageId}")
            }
            return
        }

        // A null finalContent keeps the streamed content unchanged.
        val finalContent = payload.finalContent ?: existing.content

        // 若 row.delta 全部丢失（content 空但 finalContent 有值），从 finalContent 补录
        val baseMessage = if (existing.content.isEmpty() && finalContent.isNotEmpty()) {
            val delta = MessageStore.appendStreamingText(existing, "", finalContent)
            delta
        } else {
            existing
        }

        val status = parseStatus(payload.status)
        // IDs, timeCost, agentId and ext take the payload value when present and otherwise fall
        // back to the existing row. Tool calls are merged by id.
        val latest = baseMessage.copy(
            content = finalContent,
            streaming = false,
            finalized = true,
            requestId = payload.requestId?.takeIf { it.isNotBlank() } ?: existing.requestId,
            messageId = if (payload.messageId.isNullOrBlank()) existing.messageId else payload.messageId,
            status = status,
            timeCost = payload.timeCost ?: existing.timeCost,
            agentId = payload.agentId ?: existing.agentId,
            ext = payload.ext ?: existing.ext,
            toolCalls = mergeToolCalls(existing.toolCalls, payload.toolCalls),
        )

        // 跳过与主助手气泡重复的次级 row.finalize。
        // 次级气泡的 reasoning/timeCost 可能比主气泡更完整，在移除前先将缺失数据合并回主气泡。
        if (latest.role == Role.ASSISTANT &&
            latest.toolCalls.isNullOrEmpty() &&
            !latest.messageId.isNullOrBlank()
        ) {
            // Only an assistant finalize with no tool calls and a non-blank messageId is checked.
            // It counts as a duplicate when the first other assistant row with the same messageId
            // also has the same trimmed content.
            val existingSame = MessageStore.getMessages(cid).firstOrNull { other ->
                other.role == Role.ASSISTANT &&
                    other.messageId == latest.messageId &&
                    other.id != latest.id
            }
            if (existingSame != null &&
                latest.content.trim() == existingSame.content.trim()
            ) {
                // 从次级 finalize 合并缺失数据到主气泡
                val mergedTimeCost = if (latest.timeCost != null &&
                    (existingSame.timeCost == null || latest.timeCost > existingSame.timeCost)) latest.timeCost else null
                // timeCost is taken from this row only if the primary has none or a smaller one,
                // and reasoning only if the primary has none; null means the primary keeps its own
                // value. For example, 1200 against 900 gives 1200.
                val mergedReasoning = if (existingSame.resolvedReasoning == null &&
                    latest.resolvedReasoning != null) latest.resolvedReasoning else null
                // 合并次级 row.finalize 中的 reasoning 分段
                val latestReasoningSegments = latest.displaySegments.filter { it.kind == "reasoning" }
                // Any reasoning segment on this row triggers a merge, even one the primary already
                // holds; distinctBy later drops repeats by id.
                val hasMissingSegments = latestReasoningSegments.isNotEmpty()

                // The primary is rewritten and reported only when something may be added. Segments
                // are combined, deduplicated by id with the primary's copy kept first, and then
                // sorted by order.
                if (mergedTimeCost != null || mergedReasoning != null || hasMissingSegments) {
                    // 将次级 reasoning 分段与主气泡现有分段合并
                    val allSegments = (existingSame.displaySegments + latestReasoningSegments)
                        .distinctBy { it.id }
                        .sortedWith(compareBy { it.order })
                    val merged = existingSame.copy(
                        timeCost = mergedTimeCost ?: existingSame.timeCost,
                        reasoning = mergedReasoning ?: existingSame.resolvedReasoning,
                        displaySegments = allSegments,
                    )
                    MessageStore.upsertMessage(cid, merged)
                    ConversationRepository.onMessageAppended(cid, merged)
                }
                // This row is removed whether or not anything was merged, and the method returns
                // so the row is not upserted again.
                MessageStore.removeMessage(cid, latest.id)
                DplLogger.logVerbose(TAG, "remove_duplicate_assistant_row cid=${cid} rowId=${latest.rowId} primaryId=${existingSame.id} messageId=${latest.messageId ?: ""}")
                return
            }
        }

        MessageStore.upsertMessage(cid, latest)
    }

    /**
     * Any unknown status string, including an empty one, maps to SENT, the same as "ok".
     */
    private fun parseStatus(status: String): Status = when (status) {
        "ok" -> Status.SENT
        "error" -> Status.FAILED
        "aborted" -> Status.ABORTED
        else -> Status.SENT
    }

    /**
     * 尝试找到乐观用户消息与 row.start(role=user) 进行合并。
     * 关联规则（按优先级）：
     * 1. payload.messageId 与 乐观行 messageId 一致 → 重复行合并
     * 2. 乐观行未被任何 row.start 认领 → 新用户输入合并
     */
    private fun findMatchingUserMessage(payload: RowStartPayload): ChatMessage? {
        // Both searches walk from the newest message backwards and stop at the first match.
        val messages = MessageStore.getMessages(payload.conversationId)

        // 1. messageId 完全匹配（同次交互的重复行）
        if (payload.messageId.isNotBlank()) {
            var latestMatchById: ChatMessage? = null
            for (i in messages.indices.reversed()) {
                val msg = messages[i]
                if (msg.role == Role.USER && msg.messageId == payload.messageId) {
                    latestMatchById = msg
                    break
                }
            }
            if (latestMatchById != null) return latestMatchById
        }

        // 2. 未被认领的乐观用户行（新用户输入合并）
        var latestUnclaimed: ChatMessage? = null
        for (i in messages.indices.reversed()) {
            val msg = messages[i]
            if (msg.role != Role.USER) continue
            // A user message with a rowId was already claimed by an earlier start. Only SENDING or
            // SENT messages without a rowId qualify, so FAILED optimistic rows are never merged.
            if (msg.rowId != null) continue
            if (msg.status == Status.SENDING || msg.status == Status.SENT) {
                latestUnclaimed = msg
                break
            }
        }
        if (latestUnclaimed != null) return latestUnclaimed

        return null
    }

    private fun mergeToolCalls(existing: List<ToolCallSpec>?, incoming: List<ToolCallSpec>?): List<ToolCallSpec>? {
        // If either list is null or empty, the other is returned unchanged.
        if (incoming == null || incoming.isEmpty()) return existing
        if (existing == null || existing.isEmpty()) return incoming
        // Calls are keyed by id; if an id repeats within the existing list, the last entry is
        // kept.
        val map = existing.associateBy { it.id }.toMutableMap()
        for (call in incoming) {
            val prev = map[call.id]
            if (prev == null) {
                map[call.id] = call
            } else {
                // For a matching id, the arguments are concatenated (for example "ab" plus "cd"
                // gives "abcd"). Name and type use the incoming value when it is present.
                map[call.id] = ToolCallSpec(
                    id = call.id,
                    name = if (call.name.isNotEmpty()) call.name else prev.name,
                    arguments = prev.arguments + call.arguments,
                    type = call.type ?: prev.type,
                )
            }
        }
        // The result keeps first-appearance order: existing ids come first, then newly added
        // incoming ids.
        return map.values.toList()
    }
}
