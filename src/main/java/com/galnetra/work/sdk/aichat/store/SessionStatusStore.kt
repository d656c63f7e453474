package com.galnetra.work.sdk.aichat.store

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Per-conversation run state shown in the task list and chat: whether the agent is answering,
 * whether a finished answer is still unread, and whether a just-sent prompt is shown as running
 * before the gateway confirms it.
 */
object SessionStatusStore {

    data class SessionStatus(
        val isStreaming: Boolean = false,
        val unread: Boolean = false,
        val optimistic: Boolean = false,
        val lastStreamingAtMs: Long = 0L,
    ) {
        val streamingAlias: Boolean get() = isStreaming
        val unreadAlias: Boolean get() = unread
    }

    /** How long after a stop a conversation still counts as streaming recently. */
    const val RECENT_STREAMING_MS = 5_000L

    val instance: SessionStatusStore get() = this

    private val lock = Any()
    private val statusFlow = MutableStateFlow<Map<String, SessionStatus>>(emptyMap())
    private val streamingIdsFlow = MutableStateFlow<Set<String>>(emptySet())

    /** Time source, replaceable in tests. */
    @Volatile
    var clock: () -> Long = System::currentTimeMillis

    @get:JvmName("statusesFlow")
    val statuses: StateFlow<Map<String, SessionStatus>> get() = statusFlow.asStateFlow()

    val streamingIds: StateFlow<Set<String>> get() = streamingIdsFlow.asStateFlow()

    fun getStatuses(): StateFlow<Map<String, SessionStatus>> = statuses

    fun statusOf(conversationId: String): SessionStatus? = statusFlow.value[conversationId]

    fun isStreaming(conversationId: String): Boolean = statusOf(conversationId)?.isStreaming == true

    fun isOptimistic(conversationId: String): Boolean = statusOf(conversationId)?.optimistic == true

    /** Streaming now, or stopped less than [RECENT_STREAMING_MS] ago. */
    fun isStreamingRecently(conversationId: String): Boolean {
        val status = statusOf(conversationId) ?: return false
        return status.isStreaming || clock() - status.lastStreamingAtMs < RECENT_STREAMING_MS
    }

    /**
     * Sets the streaming flag and returns true when it changed. A run that stops leaves the
     * conversation unread until [markRead]; [reason] only names the caller for logs.
     */
    fun setStreaming(conversationId: String, streaming: Boolean, reason: String? = null): Boolean {
        if (conversationId.isBlank()) return false
        return update(conversationId) { old ->
            when {
                streaming -> old.copy(isStreaming = true, lastStreamingAtMs = clock())
                old.isStreaming -> old.copy(isStreaming = false, unread = true, optimistic = false, lastStreamingAtMs = clock())
                else -> old.copy(optimistic = false)
            }
        }.let { (old, new) -> old.isStreaming != new.isStreaming }
    }

    fun markStreaming(conversationId: String, streaming: Boolean): Boolean = setStreaming(conversationId, streaming)

    /** Shows a just-sent prompt as running before the gateway answers. */
    fun beginOptimisticSend(conversationId: String) {
        if (conversationId.isBlank()) return
        update(conversationId) { it.copy(isStreaming = true, optimistic = true, lastStreamingAtMs = clock()) }
    }

    /** Ends the optimistic phase; a failed send also stops the run. */
    fun endOptimisticSend(conversationId: String, success: Boolean, reason: String? = null) {
        if (success) {
            update(conversationId) { it.copy(optimistic = false) }
        } else {
            setStreaming(conversationId, false, reason)
        }
    }

    fun markRead(conversationId: String) {
        if (statusOf(conversationId)?.unread != true) return
        update(conversationId) { it.copy(unread = false) }
    }

    fun remove(conversationId: String) = synchronized(lock) {
        publish(statusFlow.value - conversationId)
    }

    /**
     * Moves the status of a temporary conversation id to the id the gateway assigned. When the
     * assigned id already has a status (its frames arrived before the move), that one stays.
     */
    fun renameConversation(fromConversationId: String, toConversationId: String) = synchronized(lock) {
        val status = statusFlow.value[fromConversationId] ?: return@synchronized
        publish(statusFlow.value - fromConversationId + (toConversationId to (statusFlow.value[toConversationId] ?: status)))
    }

    fun clear() = synchronized(lock) { publish(emptyMap()) }

    private fun update(
        conversationId: String,
        change: (SessionStatus) -> SessionStatus,
    ): Pair<SessionStatus, SessionStatus> = synchronized(lock) {
        val old = statusFlow.value[conversationId] ?: SessionStatus()
        val new = change(old)
        publish(statusFlow.value + (conversationId to new))
        old to new
    }

    private fun publish(map: Map<String, SessionStatus>) {
        statusFlow.value = map
        streamingIdsFlow.value = map.filterValues { it.isStreaming }.keys
    }
}
