/*
 * Downloads the renderable artifacts from a conversation's last round in the background so they
 * are already cached when opened. prefetch loads the artifact references and builds one request
 * per file. It skips files that are not renderable, stale, cached, running or already queued, and
 * adds the rest to a FIFO queue. pumpQueue drains that queue into at most MAX_CONCURRENT
 * coroutines. Each finished job reports its result, frees its slot and pumps again. The queue and
 * the task map are shared between callers and coroutines, and cancelConversation removes both the
 * queued and the running work of a conversation.
 */
package com.galnetra.work.aichat.components.artifacts

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import unnamed.Analytics
import unnamed.ArtifactFileRequest
import unnamed.ArtifactRef
import unnamed.DplLogger
import unnamed.FileTypeRegistry

class ArtifactPrefetcher(
    private val scope: CoroutineScope,
    private val files: ArtifactFileAccess,
    private val loadLastRoundArtifacts: (conversationId: String) -> List<ArtifactRef>,
    private val resolveWorkspaceRoot: suspend (conversationId: String, linkType: RcLinkType) -> String,
    private val isConversationCurrent: (conversationId: String) -> Boolean,
    private val retryDelayMillis: Long = RETRY_DELAY_MS,
    private val reportResult: (ArtifactFileRequest, success: Boolean, durationMs: Long, error: String) -> Unit = ::logResult,
) {
    /**
     * Pending requests in FIFO order. Entries are rechecked when dequeued, so stale ones are
     * dropped there.
     */
    private val queue = ArrayDeque<ArtifactFileRequest>()
    /**
     * Running jobs keyed by request cache key. Its size is what limits concurrency.
     */
    private val tasks = mutableMapOf<String, Job>()

    fun cancelConversation(conversationId: String) {
        queue.removeAll { it.conversationId == conversationId }
        // Relies on cache keys beginning with the conversation id plus a newline. The newline
        // keeps "a1" from matching "a10".
        val prefix = "$conversationId\n"
        // The filtered copy is turned into a list so the original map can be changed while
        // iterating.
        tasks.filterKeys { it.startsWith(prefix) }.toList().forEach { (key, job) ->
            tasks.remove(key, job)
            job.cancel()
        }
        pumpQueue()
    }

    fun prefetch(conversationId: String, linkType: RcLinkType) {
        if (conversationId.isBlank() || !files.isAvailable() || !scope.isActive) return
        scheduleLastRound(conversationId, linkType, 1)
    }

    private fun pumpQueue() {
        // Requests skipped by the checks below take no slot, so the loop keeps dequeuing until
        // three jobs run or the queue empties.
        while (scope.isActive && tasks.size < MAX_CONCURRENT && queue.isNotEmpty()) {
            val request = queue.removeFirst()
            if (request.toCacheKey() in tasks) continue
            if (!files.isCurrent(request)) continue
            if (files.findCachedFile(request) != null) continue
            // The job starts LAZY so that task is assigned and registered in tasks before its body
            // runs. The finally block refers to it.
            lateinit var task: Job
            task = scope.launch(start = CoroutineStart.LAZY) {
                val startedAt = System.currentTimeMillis()
                var success = false
                var error = ""
                try {
                    val localFile = files.getLocalFile(request)
                    success = localFile != null
                    if (localFile == null) error = "fetch_failed"
                } catch (e: CancellationException) {
                    error = e.message ?: "cancelled"
                    // Rethrown so the cancellation spreads; the result is still reported in
                    // finally with the message as error.
                    throw e
                } catch (e: Exception) {
                    error = e.message ?: "exception"
                    DplLogger.logError(
                        TAG,
                        "artifact prefetch failed cid=${request.conversationId}\n${e.stackTraceToString()}",
                    )
                } finally {
                    reportResult(request, success, System.currentTimeMillis() - startedAt, error)
                    // The two-argument remove only drops the entry if it still maps to this job,
                    // so a newer job under the same key stays.
                    tasks.remove(request.toCacheKey(), task)
                    pumpQueue()
                }
            }
            tasks[request.toCacheKey()] = task
            task.start()
        }
    }

    /**
     * retryLeft counts extra attempts when no references exist yet. prefetch passes 1, which
     * allows one retry after retryDelayMillis (800 ms by default), and only while the conversation
     * is still current.
     */
    private fun scheduleLastRound(conversationId: String, linkType: RcLinkType, retryLeft: Int) {
        val refs = loadLastRoundArtifacts(conversationId)
        if (refs.isEmpty()) {
            if (retryLeft > 0) {
                scope.launch {
                    delay(retryDelayMillis)
                    if (isConversationCurrent(conversationId)) {
                        scheduleLastRound(conversationId, linkType, retryLeft - 1)
                    }
                }
            }
            return
        }
        scope.launch {
            // Only VPS links need a workspace root. Other link types use an empty string.
            val workspaceRoot = if (linkType == RcLinkType.VPS) {
                resolveWorkspaceRoot(conversationId, linkType)
            } else {
                ""
            }
            if (!isConversationCurrent(conversationId)) return@launch
            refs.forEach { ref ->
                if (ref.resolvedPath.isEmpty() || !FileTypeRegistry.isRenderableFile(ref.resolvedPath)) {
                    return@forEach
                }
                val request = files.createRequest(conversationId, linkType, ref, workspaceRoot)
                // A VPS request with neither a root nor a CDN url is skipped.
                if (linkType == RcLinkType.VPS &&
                    request.root.isBlank() &&
                    request.cdnUrl == null
                ) {
                    return@forEach
                }
                if (!files.isCurrent(request)) return@forEach
                if (files.findCachedFile(request) != null || request.toCacheKey() in tasks) return@forEach
                // Stops a file that appears twice in the same round, or across repeated prefetch
                // calls, from being queued twice.
                if (queue.any { it.toCacheKey() == request.toCacheKey() }) return@forEach
                queue.addLast(request)
            }
            pumpQueue()
        }
    }

    private companion object {
        const val TAG = "AccioWork-ArtifactPrefetch"
        const val MAX_CONCURRENT = 3
        const val RETRY_DELAY_MS = 800L

        fun logResult(
            request: ArtifactFileRequest,
            success: Boolean,
            durationMs: Long,
            error: String,
        ) {
            Analytics.reportPrefetchResult(
                conversationId = request.conversationId,
                fileType = request.fileName.substringAfterLast('.', "").lowercase(),
                success = success,
                sourceChannel = if (request.linkType == RcLinkType.VPS) "vps" else "pc_download",
                costMs = durationMs,
                error = error,
            )
        }
    }
}
