/*
 * Models one chat row as an immutable data class with many optional identifiers, a role, content,
 * tool-call data and loosely typed metadata and source maps. Its computed properties derive
 * identity and classification from these fields. mergeKey picks a grouping key. The resolved
 * getters fall back from typed fields to metadata keys. The flag getters decide whether a row is
 * transient, hidden or video-related. videoOutcomeTaskId and isOfficialVideoOutcomeRow both depend
 * on resolvedIterationId and the shared prefix constant, so changing that prefix affects both.
 * Every getter recomputes on each access, and nothing is mutated.
 */
package com.galnetra.work.sdk.aichat.model

import com.alibaba.fastjson.JSONObject
import java.util.UUID

data class ChatMessage(
    val id: String,
    val conversationId: String,
    val uniqueId: String? = null,
    val clientId: String? = null,
    val messageId: String? = null,
    val serverId: String? = null,
    val chunkId: String? = null,
    val parentMessageId: String? = null,
    val turnId: String? = null,
    val requestId: String? = null,
    val traceId: String? = null,
    val role: Role,
    val content: String = "",
    val toolCalls: List<ToolCallSpec>? = null,
    val toolCallId: String? = null,
    val toolName: String? = null,
    val toolProgress: Map<String, List<ToolProgressEntry>>? = null,
    val metadata: Map<String, Any?>? = null,
    val streaming: Boolean = false,
    val finalized: Boolean = false,
    val status: Status? = null,
    val userFeedback: UserFeedback? = null,
    val timeCost: Int? = null,
    val agentId: String? = null,
    val ts: Long,
    val orderKey: Double? = null,
    val attachments: List<Attachment>? = null,
    val rowId: String? = null,
    val iterationId: String? = null,
    val ext: JSONObject? = null,
    val refCards: List<Map<String, Any?>>? = null,
    val source: JSONObject? = null,
    val reasoning: String? = null,
    val displaySegments: List<MessageDisplaySegmentModel> = emptyList(),
    val isHistory: Boolean = false,
    val index: Int? = null,
    val isPending: Boolean = false,
) {
    // Key identifying rows that describe the same logical message, from the most specific id available.
    val mergeKey: String
        get() {
            // Tool rows are grouped by conversation and toolCallId before any generic id is
            // consulted. A blank toolCallId falls through to the later checks.
            if (role == Role.TOOL && !toolCallId.isNullOrBlank()) {
                return "tool:${conversationId}:${toolCallId}"
            }
            if (role == Role.ASSISTANT && !toolCalls.isNullOrEmpty()) {
                // Ids are sorted so the key does not depend on call order: calls b then a, or a
                // then b, both give tc:<conversationId>:a,b.
                val ids = toolCalls.sortedBy { it.id }.joinToString(separator = ",") { it.id }
                return "tc:${conversationId}:${ids}"
            }
            // Precedence is uniqueId, then serverId, then clientId, with blank values skipped. The
            // non-null id is the last resort.
            if (!uniqueId.isNullOrBlank()) return "uid:${uniqueId}"
            if (!serverId.isNullOrBlank()) return "sid:${serverId}"
            if (!clientId.isNullOrBlank()) return "cid:${clientId}"
            return "id:${id}"
        }

    val resolvedIterationId: String?
        get() {
            // The typed field wins. Otherwise metadata is tried under the camelCase key, then the
            // snake_case key. Non-String or blank values are ignored, which yields null.
            iterationId?.takeIf { it.isNotBlank() }?.let { return it }
            val meta = metadata
            val fromMeta = (meta?.get("iterationId") as? String)?.takeIf { it.isNotBlank() }
            if (fromMeta != null) return fromMeta
            return (meta?.get("iteration_id") as? String)?.takeIf { it.isNotBlank() }
        }

    val resolvedReasoning: String?
        get() {
            reasoning?.takeIf { it.isNotBlank() }?.let { return it }
            return (metadata?.get("reasoning") as? String)?.takeIf { it.isNotBlank() }
        }

    val videoOutcomeTaskId: String?
        get() {
            // An explicit metadata task id wins. Otherwise the id comes from the iteration id:
            // video-outcome-42 yields 42, and any other iteration id yields null.
            val fromMeta = (metadata?.get("videoOutcomeTaskId") as? String)?.takeIf { it.isNotBlank() }
            if (fromMeta != null) return fromMeta
            val iterationId = resolvedIterationId ?: return null
            return if (iterationId.startsWith(VIDEO_OUTCOME_ITERATION_PREFIX)) {
                iterationId.removePrefix(VIDEO_OUTCOME_ITERATION_PREFIX)
            } else {
                null
            }
        }

    val isReasoningDisplaySegment: Boolean
        get() {
            // Only a real Boolean true counts. The string "true" does not, unlike the isTruthyFlag
            // checks below.
            return metadata?.get("is_reasoning_segment") == true
        }

    val isTransient: Boolean
        get() {
            // Placeholder rows of any role are transient, while the cancelled flag applies only to
            // TOOL rows. Both checks require Boolean true.
            if (metadata?.get("is_placeholder") == true) return true
            if (role == Role.TOOL && metadata?.get("is_cancelled") == true) return true
            return false
        }

    val isHiddenUserMessage: Boolean
        get() {
            if (role != Role.USER) return false
            // A hidden flag in source hides a USER row whatever its content. Otherwise, content
            // starting with the progress-sync marker hides it.
            val sourceHidden = source?.getBooleanValue("hidden") == true
            if (sourceHidden) return true
            return isProgressSyncContent(content)
        }

    val isOfficialVideoOutcomeRow: Boolean
        get() {
            if (role != Role.ASSISTANT) return false
            // Any one signal is enough: a truthy videoOutcome in metadata or source, a non-blank
            // videoOutcomeTaskId, or an iteration id with the video-outcome prefix.
            if (isTruthyFlag(metadata?.get("videoOutcome"))) return true
            if (isTruthyFlag(source?.get("videoOutcome"))) return true
            if ((metadata?.get("videoOutcomeTaskId") as? String)?.isNotBlank() == true) return true
            return resolvedIterationId?.startsWith(VIDEO_OUTCOME_ITERATION_PREFIX) == true
        }

    val isVideoSubmitAckRow: Boolean
        get() {
            if (role != Role.ASSISTANT) return false
            // The id suffix and the explicit flag are checked before any text parsing.
            if (serverId?.endsWith(":submit-ack") == true || id.endsWith(":submit-ack")) return true
            if (isTruthyFlag(metadata?.get("directComposeVideoAck"))) return true
            // Only the first line of the trimmed content is inspected, so text on later lines
            // cannot mark a row as an acknowledgement.
            val text = content
                .trim()
                .lineSequence()
                .firstOrNull()
                ?.trim()
                .orEmpty()
            if (text.isEmpty()) return false
            // There are two stages. First, the line must match the Chinese pattern, which allows
            // up to four characters between its two parts, or the English regex. Second, it must
            // also mention a task id in one of the listed forms.
            val looksLikeAck =
                (text.contains("视频生成") && Regex("""已.{0,4}提交""").containsMatchIn(text)) ||
                    Regex("""video generation (request|task) .*submitted""", RegexOption.IGNORE_CASE)
                        .containsMatchIn(text)
            if (!looksLikeAck) return false
            return text.contains("任务 ID") ||
                text.contains("任务ID") ||
                Regex("""task id""", RegexOption.IGNORE_CASE).containsMatchIn(text)
        }

    companion object {
        const val VIDEO_OUTCOME_ITERATION_PREFIX = "video-outcome-"

        /**
         * A random UUID is used only when both ids are null. An empty uniqueId is returned as is.
         */
        fun generateId(uniqueId: String?, clientId: String?): String = uniqueId ?: clientId ?: UUID.randomUUID().toString()

        /**
         * Accepts Boolean true or the string "true" in any case. Numbers and other types count as
         * false.
         */
        private fun isTruthyFlag(value: Any?): Boolean =
            when (value) {
                is Boolean -> value
                is String -> value.equals("true", ignoreCase = true)
                else -> false
            }

        fun isProgressSyncContent(content: String?): Boolean {
            // Surrounding whitespace is trimmed before the prefix check. Null becomes empty, which
            // returns false.
            val normalized = content?.trim().orEmpty()
            return normalized.startsWith("Progress Sync:")
        }
    }
}
