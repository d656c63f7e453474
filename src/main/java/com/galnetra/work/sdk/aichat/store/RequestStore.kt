/*
 * Keeps a lock-guarded, in-memory registry of pending ask-user requests keyed by request id, and
 * after each change posts the full list to a LiveData on the main thread. Each conversation has
 * two counters: a revision, bumped by every local insert or removal, and a query generation,
 * bumped each time a snapshot token is made. applyRemote accepts a fetched list only when both
 * counters still equal the values in the token, so callers take a token before reading remotely
 * and pass it back afterwards. A separate map tracks agent questions with their status.
 */
package com.galnetra.work.sdk.aichat.store

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galnetra.work.sdk.aichat.history.ConversationHistoryCache

object RequestStore {
    /**
     * Captures the two counters at read time; any later local change or newer token makes it stale
     * for applyRemote.
     */
    data class SnapshotToken(
        val conversationId: String,
        val revision: Long,
        val queryGeneration: Long,
    )

    /**
     * One pending prompt; requestId is its map key, so saving a request with an existing id
     * replaces the earlier one.
     */
    data class AskUserRequest(
        val requestId: String,
        val conversationId: String,
        val agentId: String?,
        val toolCallId: String?,
        val sessionKey: String?,
        val mode: String,
        val question: String,
        val placeholder: String?,
        val allowSkip: Boolean,
        val quickReplies: List<String>,
        val questions: List<AskUserQuestion>,
        val fields: List<AskUserField> = emptyList(),
        val palettes: List<AskUserPalette> = emptyList(),
        val videoGenerate: AskUserVideoGenerate? = null,
        val requestedAt: Long,
        val countdownSeconds: Int?,
        val hostActionKind: String? = null,
    )

    data class AskUserField(
        val id: String,
        val label: String,
        val placeholder: String?,
        val icon: String?,
    )

    data class AskUserPalette(
        val id: String,
        val label: String,
        val colors: List<String>,
    )

    data class AskUserVideoGenerate(
        val defaultsJson: String?,
        val lockedFields: List<String>,
        val estimatedCredits: Int?,
        val remainingCredits: Int?,
    )

    data class AskUserQuestion(
        val question: String,
        val header: String,
        val options: List<AskUserOption>,
        val multiSelect: Boolean,
        val allowSkip: Boolean,
        val recommended: Int?,
    )

    data class AskUserOption(
        val label: String,
        val description: String,
    )

    /**
     * Guards requests, revisions, queryGenerations and questions; LiveData is only touched through
     * mainHandler posts.
     */
    private val lock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val requests = mutableMapOf<String, AskUserRequest>()
    /**
     * Missing entries count as 0, matching the default used by createSnapshotToken and
     * applyRemote.
     */
    private val revisions = mutableMapOf<String, Long>()
    private val queryGenerations = mutableMapOf<String, Long>()
    private val liveRequests = MutableLiveData<List<AskUserRequest>>(emptyList())

    /**
     * Must run under [lock] (call [bumpRevision] after mutating removals/inserts for this snapshot).
     */
    private fun bumpRevision(conversationId: String) {
        // Example: an absent conversation goes to 1, then 2 on the next mutation.
        revisions[conversationId] = (revisions[conversationId] ?: 0L) + 1L
    }

    /** Marks a new read generation so older remote snapshots cannot reconcile this conversation. */
    fun createSnapshotToken(conversationId: String): SnapshotToken? =
        synchronized(lock) {
            // A blank id yields no token and leaves the generation counter untouched.
            if (conversationId.isBlank()) return null
            // Example: a first token for a conversation gets generation 1; a second token made
            // before the first is applied gets 2, so the first can no longer apply.
            val queryGeneration = (queryGenerations[conversationId] ?: 0L) + 1L
            queryGenerations[conversationId] = queryGeneration
            SnapshotToken(
                conversationId = conversationId,
                revision = revisions[conversationId] ?: 0L,
                queryGeneration = queryGeneration,
            )
        }

    fun clearAll() {
        synchronized(lock) {
            requests.clear()
            revisions.clear()
            queryGenerations.clear()
        }
        // Posted after the lock is released; main-looper posts run in order, so earlier queued
        // snapshots land before this empty list.
        mainHandler.post { liveRequests.value = emptyList() }
    }

    fun saveRequest(request: AskUserRequest) {
        ConversationHistoryCache.bumpActivation(request.conversationId)
        synchronized(lock) {
            requests[request.requestId] = request
            // Invalidates tokens taken before this insert, so an older remote list cannot drop the
            // new request.
            bumpRevision(request.conversationId)
        }
        publishSnapshot()
    }

    fun findRequest(requestId: String): AskUserRequest? =
        synchronized(lock) { requests[requestId] }

    fun findRequestIdByToolCall(toolCallId: String): String? =
        synchronized(lock) {
            // mutableMapOf keeps insertion order, so with several matches this returns the
            // earliest inserted one.
            requests.values.firstOrNull { it.toolCallId == toolCallId }?.requestId
        }

    fun listForConversation(conversationId: String): List<AskUserRequest> =
        synchronized(lock) {
            requests.values.filter { it.conversationId == conversationId }
        }

    private fun publishSnapshot() {
        // Copies under the lock and posts outside it; the posted list does not change with later
        // mutations.
        val snapshot =
            synchronized(lock) {
                requests.values.toList()
            }
        mainHandler.post { liveRequests.value = snapshot }
    }

    fun getRequests(): LiveData<List<AskUserRequest>> = liveRequests

    fun applyRemote(
        token: SnapshotToken,
        remote: List<AskUserRequest>,
    ): Boolean {
        ConversationHistoryCache.bumpActivation(token.conversationId)
        return synchronized(lock) {
            val conversationId = token.conversationId
            // A single row from another conversation rejects the whole list.
            if (remote.any { it.conversationId != conversationId }) return false
            // Stale if anything changed locally or a newer token was issued since this token was
            // made.
            if (
                (revisions[conversationId] ?: 0L) != token.revision ||
                (queryGenerations[conversationId] ?: 0L) != token.queryGeneration
            ) {
                return false
            }

            val remoteIds = remote.mapTo(mutableSetOf()) { it.requestId }
            // Example: local rows {a, b} and remote rows {b, c} leave {b, c}, with b replaced by
            // its remote version.
            requests.entries.removeAll { (key, request) ->
                request.conversationId == conversationId &&
                    key !in remoteIds
            }
            remote.forEach { requests[it.requestId] = it }
            // Bumping here means the same token cannot be applied a second time.
            bumpRevision(conversationId)
            true
        }.also { applied ->
            if (applied) {
                publishSnapshot()
            }
        }
    }

    fun removeRequest(requestId: String) {
        synchronized(lock) {
            // An unknown id bumps no revision, but a snapshot is still published.
            val removed = requests.remove(requestId)
            if (removed != null) {
                bumpRevision(removed.conversationId)
            }
        }
        publishSnapshot()
    }

    fun removeConversation(conversationId: String) {
        synchronized(lock) {
            // removeAll reports whether anything matched, so an empty conversation keeps its
            // revision.
            if (requests.entries.removeAll { (_, request) -> request.conversationId == conversationId }) {
                bumpRevision(conversationId)
            }
        }
        publishSnapshot()
    }

    /**
     * Removes pending ask_user rows of [conversationId] tied to the given [toolCallId].
     * @return whether any row was removed.
     */
    internal fun removeToolCall(
        conversationId: String,
        toolCallId: String,
    ): Boolean {
        if (conversationId.isBlank() || toolCallId.isBlank()) return false
        var mutated = false
        synchronized(lock) {
            // Ids are collected first so the map is not changed while its values are being
            // iterated.
            val ids =
                requests.values
                    .filter { it.conversationId == conversationId && it.toolCallId == toolCallId }
                    .map { it.requestId }
            for (id in ids) {
                requests.remove(id)
                mutated = true
            }
            if (mutated) {
                bumpRevision(conversationId)
            }
        }
        if (mutated) {
            publishSnapshot()
        }
        return mutated
    }

    // Questions an agent asked over the remote link, by request id, with where each stands.
    private val questions = mutableMapOf<String, Pair<com.galnetra.work.sdk.aichat.remote.AgentQuestion, com.galnetra.work.sdk.aichat.remote.RequestStatus>>()

    fun storeQuestion(
        oss: String?,
        askRequestStatus: com.galnetra.work.sdk.aichat.remote.RequestStatus,
        isNewRequest: Boolean,
        askMsg: com.galnetra.work.sdk.aichat.remote.AgentQuestion,
    ) {
        synchronized(lock) {
            // Without isNewRequest, only an already stored question is updated; an unknown id is
            // ignored.
            if (!isNewRequest && askMsg.requestId !in questions) return
            // Keeps the message's own context if present, else builds one from oss; when both are
            // null, context stays null.
            questions[askMsg.requestId] = askMsg.copy(context = askMsg.context ?: oss?.let { com.galnetra.work.sdk.aichat.remote.AgentQuestion.Context(it) }) to askRequestStatus
        }
    }

    fun findQuestion(requestId: String): Pair<com.galnetra.work.sdk.aichat.remote.AgentQuestion, com.galnetra.work.sdk.aichat.remote.RequestStatus>? =
        synchronized(lock) { questions[requestId] }

    /** The answer to [requestId] went out to the device. */
    fun markSent(requestId: String) {
        synchronized(lock) {
            // Unknown ids are ignored; the question is kept and only its status changes.
            val entry = questions[requestId] ?: return
            questions[requestId] = entry.first to com.galnetra.work.sdk.aichat.remote.RequestStatus.ANSWER_SENT
        }
    }
}
