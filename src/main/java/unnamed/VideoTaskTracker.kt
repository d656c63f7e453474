package unnamed

import android.os.SystemClock
import com.galnetra.work.sdk.aichat.history.ConversationHistoryCache
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.model.ToolProgressEntry
import com.alibaba.fastjson.JSON
import java.util.Locale

/**
 * Tracks AI video generation tasks whose final result is not yet delivered,
 * keyed by the storage conversation id.
 *
 * Task ids come from two sources:
 *
 * 1. The `videoOutcomeTaskId` of a persisted message, which marks a task as
 *    finished.
 * 2. `video_generate_submit` / `multi_storyboard_video_generate` tool results
 *    and tool progress entries. A terminal sentinel suppresses the older
 *    pending record once final video output has actually been delivered.
 *
 * Storage is an in-memory map; nothing is persisted.
 */
internal object VideoTaskTracker {

    /** Auto-expire a pending entry after 10 minutes if its terminal status never arrives. */
    private const val PENDING_TTL_MS = 10 * 60 * 1000L

    /** Video tool names we track. */
    private val VIDEO_TOOL_NAMES = setOf(
        "video_generate_submit",
        "multi_storyboard_video_generate",
    )

    /** Terminal task statuses that mean "no longer generating". */
    private val TERMINAL_STATUSES = setOf(
        "SUCCEEDED",
        "FAILED",
        "CANCELED",
        "CANCELLED",
        "TIMEOUT",
        "EXPIRED",
        "UNKNOWN",
    )

    private data class Tasks(
        /** taskId -> elapsedRealtime deadline (ms) after which the entry is dropped. */
        val pending: MutableMap<String, Long> = LinkedHashMap(),
        /** taskIds known to be terminal. Kept to fence late events. */
        val terminal: MutableSet<String> = linkedSetOf(),
    )

    private val LOCK = Any()
    private val TASKS_BY_CONVERSATION: MutableMap<String, Tasks> = LinkedHashMap()

    /** Drop all state for [cid]. */
    fun clearConversation(cid: String) {
        synchronized(LOCK) {
            TASKS_BY_CONVERSATION.remove(ConversationHistoryCache.resolveStorageKey(cid))
        }
    }

    /** Drop all state for every conversation. */
    fun clearAll() {
        synchronized(LOCK) { TASKS_BY_CONVERSATION.clear() }
    }

    private fun firstString(value: Map<String, Any?>, vararg keys: String): String? {
        for (key in keys) {
            val v = value[key]
            // Numeric ids are accepted as text, so 42 becomes "42". Whitespace-only values fall
            // through to the next key.
            if (v is String || v is Number) {
                val s = v.toString().trim()
                if (s.isNotEmpty()) return s
            }
        }
        return null
    }

    private fun isTruthy(value: Any?): Boolean {
        // Accepts true, "1" or any case of "true". A numeric 1.0 reads as "1.0" and is false.
        if (value == true || value?.toString() == "1") return true
        return value?.toString()?.equals("true", ignoreCase = true) == true
    }

    private fun trackTask(cid: String?, taskId: String, active: Boolean) {
        // A null storage key tracks nothing and skips the activation bump.
        val storageKey = ConversationHistoryCache.resolveStorageKey(cid ?: return) ?: return
        ConversationHistoryCache.bumpActivation(cid)
        synchronized(LOCK) {
            val tasks = TASKS_BY_CONVERSATION.getOrPut(storageKey) { Tasks() }
            if (active) {
                // Late non-terminal lifecycle events must not resurrect a video
                // task once its final outcome has already been delivered.
                if (taskId !in tasks.terminal) {
                    tasks.pending[taskId] = SystemClock.elapsedRealtime() + PENDING_TTL_MS
                }
            } else {
                tasks.pending.remove(taskId)
                tasks.terminal += taskId
            }
        }
    }

    private fun recordVideoStatus(
        cid: String?,
        tool: String?,
        status: String,
        detail: Map<String, Any?>?,
    ) {
        if (tool == null || tool !in VIDEO_TOOL_NAMES || detail == null) return
        val taskId = firstString(detail, "taskId", "task_id", "videoTaskId", "video_task_id")
            ?: return
        val taskStatus = firstString(detail, "taskStatus")?.uppercase(Locale.ROOT)
        val hasVideoUrl = firstString(detail, "videoUrl", "video_url", "url") != null
        // An explicit delivered / wait-timed-out flag always ends the task.
        val delivered =
            isTruthy(detail["videoOutcomeDelivered"]) || isTruthy(detail["videoWaitTimedOut"])
        // Keep the task pending if the result is "SUCCEEDED" but no video URL was delivered. For
        // example, taskStatus "succeeded" without videoUrl is still active, and with a url it
        // becomes terminal.
        val active = when {
            delivered -> false
            // An explicit taskStatus takes priority over the coarse status string, and any
            // unrecognised value counts as still running.
            taskStatus != null ->
                taskStatus !in TERMINAL_STATUSES || (taskStatus == "SUCCEEDED" && !hasVideoUrl)
            else -> {
                val lowered = status.trim().lowercase(Locale.ROOT)
                when {
                    lowered in setOf("completed", "succeeded", "success") -> !hasVideoUrl
                    lowered in setOf("failed", "error", "cancelled", "canceled", "timeout", "expired") -> false
                    // A blank status with no taskStatus ends the task instead of leaving it
                    // pending.
                    status.isBlank() -> false
                    else -> true
                }
            }
        }
        trackTask(cid, taskId, active = active)
    }

    /**
     * Prune TTL-expired pending tasks for [cid], moving them to terminal, then
     * report whether any still-pending task remains.
     */
    fun prunePending(cid: String): Boolean {
        synchronized(LOCK) {
            val tasks = TASKS_BY_CONVERSATION[ConversationHistoryCache.resolveStorageKey(cid)]
                ?: return false
            // Collect the expired keys first so the map is not modified while it is being
            // filtered.
            val expired = tasks.pending.filterValues { SystemClock.elapsedRealtime() >= it }.keys
            // Expired ids join terminal, so a late progress event cannot make them pending again.
            tasks.terminal.addAll(expired)
            expired.forEach { tasks.pending.remove(it) }
            return tasks.pending.isNotEmpty()
        }
    }

    /**
     * Inspect a persisted ChatMessage: a delivered video outcome finishes its
     * task, and a video tool result carrying a task id is tracked.
     */
    fun onToolMessage(message: ChatMessage) {
        // This check runs before the role and tool filter, so any message carrying a delivered
        // outcome can finish its task.
        message.videoOutcomeTaskId?.let { trackTask(message.conversationId, it, active = false) }

        val toolName = message.toolName ?: return
        if (message.role != Role.TOOL || toolName !in VIDEO_TOOL_NAMES) return
        // Malformed or non-object content is ignored rather than thrown.
        val detail = runCatching {
            findTaskPayload(JSON.parseObject(message.content))
        }.getOrNull() ?: return
        recordVideoStatus(
            cid = message.conversationId,
            tool = toolName,
            status = firstString(detail, "taskStatus", "task_status", "status") ?: "submitted",
            detail = detail,
        )
    }

    /** Track / finish a video task from a live tool progress entry. */
    fun onToolProgress(cid: String, entry: ToolProgressEntry) {
        recordVideoStatus(cid, entry.toolName, entry.status, entry.detail)
    }

    /** Find the (possibly nested) map that carries a task id, up to 16 levels deep. */
    private fun findTaskPayload(
        value: Map<String, Any?>?,
        depth: Int = 0,
    ): Map<String, Any?>? {
        // Depths 0 through 16 inclusive are inspected.
        if (value == null || depth > 16) return null
        if (firstString(value, "taskId", "task_id", "videoTaskId", "video_task_id") != null) {
            return value
        }
        for (key in listOf("result", "data", "task", "payload")) {
            val nested = value[key] as? Map<*, *> ?: continue
            // Nested keys are copied as strings, so non-String keys are still matched by name.
            val child = LinkedHashMap<String, Any?>()
            nested.forEach { (k, v) -> child[k.toString()] = v }
            findTaskPayload(child, depth + 1)?.let { return it }
        }
        return null
    }
}
