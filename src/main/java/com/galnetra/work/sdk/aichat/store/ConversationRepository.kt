/*
 * Keeps conversation state consistent across an in-memory message store, a Room-backed local data
 * source and per-conversation message transports. Room writes and clears for one conversation are
 * chained through cacheWriteJobs, and the "*" key holds the clear-all job, so each mutation waits
 * for or cancels the ones queued before it. Background loads and writes take a
 * ConversationHistoryCache ticket and a pending-write count before they launch. When either has
 * changed by the time the coroutine runs, the result is discarded. init must run first because it
 * sets the transport, data source and scope; after shutdown, Room paths return early or report
 * false or 0.
 */
package com.galnetra.work.sdk.aichat.store

import android.content.Context

import androidx.lifecycle.LiveData

import com.galnetra.work.sdk.aichat.history.ConversationHistoryCache
import com.galnetra.work.sdk.aichat.history.HistoryMessageManager
import com.galnetra.work.sdk.aichat.history.LoadHistoryCallback
import com.galnetra.work.sdk.aichat.local.AIChatLocalDataSource
import com.galnetra.work.sdk.aichat.local.AccioWorkDatabase
import com.galnetra.work.sdk.aichat.model.Attachment
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.model.Status
import com.galnetra.work.sdk.aichat.model.UserFeedback
import com.galnetra.work.sdk.aichat.remote.MessageTransport
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.ChatRowProcessor
import unnamed.firstIdleConversationId
import unnamed.ConversationStateStore
import unnamed.MessageStore
import unnamed.VideoTaskTracker
import unnamed.ConversationIds.isValidConversationId

/**
 * Single source of truth for conversation data, backed by an in-memory
 * message store and a Room cache.
 */
object ConversationRepository {

    private const val TAG = "ConversationRepo"

    /**
     * Counts only previously viewed conversations, because the current one is never kept in
     * recentConversations; trimming can leave more than this when none is idle.
     */
    private const val MAX_RECENT_CONVERSATIONS = 2

    /**
     * Default transport, used whenever the resolver is unset or returns null; lateinit, so reading
     * it before init throws.
     */
    lateinit var transport: MessageTransport
    /**
     * Null before init and after shutdown; every Room path checks it and returns early.
     */
    internal var localDataSource: AIChatLocalDataSource? = null

    /** Scope for Room persistence. */
    private var scope: CoroutineScope? = null

    /**
     * Volatile so IO coroutines such as syncPendingAskUser read the latest value; it changes only
     * in setCurrentConversation and shutdown.
     */
    @Volatile
    var currentConversationId: String? = null
        private set
    private var transportResolver: ((String) -> MessageTransport?)? = null

    /** Recent conversation IDs, most recent first; trimmed towards [MAX_RECENT_CONVERSATIONS]. */
    private val recentConversations = ArrayDeque<String>()

    /**
     * Null or blank ids skip the resolver: resolveTransport(null) gives transport, while
     * resolveTransport("c1") gives resolver("c1") or transport if that is null.
     */
    internal fun resolveTransport(conversationId: String?): MessageTransport =
        conversationId?.takeIf { it.isNotBlank() }?.let { transportResolver?.invoke(it) } ?: transport

    /**
     * The same resolver goes to HistoryMessageManager so history loads use the same transport as
     * this object; passing null restores the default.
     */
    fun setTransportResolver(resolver: ((String) -> MessageTransport?)?) {
        transportResolver = resolver
        HistoryMessageManager.setTransportResolver(resolver)
    }

    // ─── Init / shutdown ────────────────────────────────────────────

    fun init(context: Context, messageTransport: MessageTransport) {
        transport = messageTransport
        // Both ChatRowProcessor and HistoryMessageManager receive this same data source instance.
        val dbu = AccioWorkDatabase.getDatabase(context)
        localDataSource = AIChatLocalDataSource(dbu)
        ChatRowProcessor.init(localDataSource!!)
        HistoryMessageManager.initialize(messageTransport, localDataSource!!)

        // SupervisorJob keeps one failed child coroutine, such as a throwing Room write, from
        // cancelling its siblings or the scope.
        scope = CoroutineScope(
            SupervisorJob() + Dispatchers.IO
        ).also {
            // Connecting is launched, so init returns before the transport is connected.
            it.launch { messageTransport.connect() }
        }
    }

    /** Release resources. */
    fun shutdown() {
        // 清理视频轮询任务
        VideoTaskTracker.clearAll()
        // The epoch is advanced before the scope is cancelled, matching the order in
        // resetAllState.
        ConversationHistoryCache.nextEpoch()
        scope?.cancel()
        // With scope null, later launches through scope?.launch do nothing, and methods that need
        // it report false or 0.
        scope = null
        clearInMemoryCaches()
        ChatRowProcessor.release()
        HistoryMessageManager.reset()
        MessageStore.resetAll()
        ConversationStateStore.clear()
        RequestStore.clearAll()
        PermissionRequestStore.clear()
        AgentStateStore.clear()
        currentConversationId = null
        recentConversations.clear()
        // Counters restart at zero, so snapshots taken before shutdown are not meaningful
        // afterwards.
        synchronized(pendingWriteLock) { pendingWriteCounts.clear() }
        localDataSource = null
    }


    // ─── Public API ─────────────────────────────────────────────────

    fun observeMessages(conversationId: String): LiveData<List<ChatMessage>> =
        MessageStore.observeMessages(conversationId)

    /**
     * Switching: mark the new id read, stop observing the previous one, observe the new one, move
     * the previous one to the front of the recent list, then sync ask-user requests. Re-selecting
     * the same id skips the previous-conversation steps but sends observe again.
     */
    fun setCurrentConversation(id: String) {
        ConversationHistoryCache.nextEpoch()
        val previous = currentConversationId
        currentConversationId = id
        if (id.isNotBlank()) SessionStatusStore.markRead(id)
        if (previous != null && previous.isNotBlank() && previous != id) {
            val prevTransport = resolveTransport(previous)
            if (isValidConversationId(previous)) prevTransport.sendUnobserveConversation(previous)
            // The previous conversation's history-list admit is cleared only when the new id is
            // non-blank.
            if (id.isNotBlank()) prevTransport.clearHistoryListAdmit(previous)
        }
        if (isValidConversationId(id)) resolveTransport(id).sendObserveConversation(id)
        // The current id is always taken out of the recent list. Example: recent [B], current A;
        // switching to C gives [A,B]; switching then to D gives [C,A,B], and trimming evicts the
        // first idle id.
        recentConversations.remove(id)
        if (previous != null && previous.isNotBlank() && previous != id) {
            // 旧会话移到队首（最近访问在前），再淘汰超出上限的会话
            recentConversations.remove(previous)
            recentConversations.addFirst(previous)
            trimRecentConversations()
        }
        syncPendingAskUser()
    }

    /**
     * 淘汰超出上限的会话，跳过正在 streaming 的会话。
     */
    fun trimRecentConversations() {
        // Each pass evicts one idle conversation, meaning one that is neither streaming nor
        // observed. If firstIdleConversationId finds none, the loop stops and the list stays over
        // the limit.
        while (recentConversations.size > MAX_RECENT_CONVERSATIONS) {
            val store = MessageStore
            val evict = firstIdleConversationId(
                recentConversations.toList(),
                isStreaming = { SessionStatusStore.getStatuses().value[it]?.isStreaming == true },
                hasMessageObservers = store::hasActiveObservers,
            ) ?: break
            recentConversations.remove(evict)
            // Only the in-memory messages are cleared here; Room rows are left as they are.
            store.clearConversation(evict)
        }
    }


    /**
     * Restore cached messages from Room; reports the number of restored messages.
     */
    fun loadCached(conversationId: String, onComplete: ((Int) -> Unit)? = null) {
        // Without a data source the callback gets 0 at once.
        val ds = localDataSource ?: run { onComplete?.invoke(0); return }
        // Count, ticket and lease are all taken before launching, so changes made while Room loads
        // can be detected.
        val pendingWriteCount = getPendingWriteCount(conversationId)
        val ticket = ConversationHistoryCache.createTicket(conversationId)
        val lease = ConversationHistoryCache.acquireLease(conversationId)
        val job = scope?.launch {
            val cached = dedupeUserMessages(ds.loadMessages(conversationId))
            // Both guards must still hold. If clearConversation ran meanwhile, the count moves
            // from 0 to 1, the cached rows are not applied and the callback gets 0.
            val current = ConversationHistoryCache.isCurrent(ticket) &&
                    getPendingWriteCount(conversationId) == pendingWriteCount
            if (current) MessageStore.replaceFromCache(conversationId, cached)
            // Runs on the IO dispatcher; if the job is cancelled before this line, the callback is
            // never called.
            onComplete?.invoke(if (current) cached.size else 0)
        }
        if (job != null) {
            // The lease is released however the job ends: completed, failed or cancelled.
            job.invokeOnCompletion {
                ConversationHistoryCache.releaseLease(lease)
            }
        } else {
            // With no scope, as after shutdown, nothing runs, so the lease is released here and 0
            // is reported.
            ConversationHistoryCache.releaseLease(lease)
            onComplete?.invoke(0)
        }
    }

    /**
     * Observe pending ask-user requests.
     */
    fun observeAskUserRequests(): LiveData<List<RequestStore.AskUserRequest>> =
        RequestStore.getRequests()

    fun observePermissionRequests(): LiveData<List<PermissionRequestStore.PermissionRequest>> =
        PermissionRequestStore.getLiveRequests()

    fun observeTitle(conversationId: String): LiveData<String?> =
        ConversationStateStore.getTitleLiveData(conversationId)

    fun persistTitle(conversationId: String, title: String) {
        val ds = localDataSource ?: return
        // Fire-and-forget; it is not ordered with cacheWriteJobs.
        scope?.launch { ds.updateTitle(conversationId, title) }
    }

    /**
     * Persist the conversation after a message was appended.
     */
    fun onMessageAppended(conversationId: String, message: ChatMessage) {
        // The message argument is unused; the write snapshots whatever MessageStore holds for the
        // conversation.
        scheduleCacheWrite(conversationId)
    }

    /**
     * Persists the current visible message snapshot to Room.
     */
    fun scheduleCacheWrite(conversationId: String) {
        // The returned deferred is intentionally ignored: this is best-effort
        // background persistence. Callers that need the result use
        // enqueueCacheWrite() directly and await it.
        enqueueCacheWrite(conversationId)
    }

    /**
     * Snapshot the non-transient messages and write them to Room after any earlier
     * write or clear for the same conversation (and any clear-all) has finished.
     * Completes with true when the snapshot was written.
     */
    internal fun enqueueCacheWrite(conversationId: String): CompletableDeferred<Boolean> {
        val deferred = CompletableDeferred<Boolean>()
        val ds = localDataSource
        val s = scope
        // Before init or after shutdown the result is false right away.
        if (ds == null || s == null) {
            deferred.complete(false)
            return deferred
        }
        // Ticket, lease, count and snapshot are all taken on the caller's thread, so the write
        // reflects the store as it was at enqueue time, without transient messages.
        val ticket = ConversationHistoryCache.createTicket(conversationId)
        val lease = ConversationHistoryCache.acquireLease(conversationId)
        val pendingWriteCount = getPendingWriteCount(conversationId)
        val snapshot = MessageStore.getMessages(conversationId).filter { !it.isTransient }
        // Reading the previous job and registering the new one under the same lock forms a chain:
        // a write W2 joins W1. join returns even when W1 failed or was cancelled.
        synchronized(jobLock) {
            val previousJob = cacheWriteJobs[conversationId]
            val clearAllJob = cacheWriteJobs["*"]
            val job = s.launch {
                previousJob?.join()
                clearAllJob?.join()
                // A clear or clear-all issued after the enqueue changes the count, so this older
                // snapshot is not written.
                if (getPendingWriteCount(conversationId) != pendingWriteCount ||
                    !ConversationHistoryCache.isCurrent(ticket)
                ) {
                    deferred.complete(false)
                    return@launch
                }
                ds.replaceMessages(conversationId, dedupeUserMessages(snapshot))
                deferred.complete(true)
            }
            cacheWriteJobs[conversationId] = job
            // Releases the lease; completes false if the job was cancelled or threw before
            // completing; removes the entry only if no newer job has replaced it.
            job.invokeOnCompletion {
                ConversationHistoryCache.releaseLease(lease)
                if (!deferred.isCompleted) deferred.complete(false)
                synchronized(jobLock) {
                    if (cacheWriteJobs[conversationId] === job) cacheWriteJobs.remove(conversationId)
                }
            }
        }
        return deferred
    }

    suspend fun hasPrefetchedHistory(namespace: String, cid: String, updatedAt: Long): Boolean =
        withContext(Dispatchers.IO) {
            // Returns false before init or after shutdown.
            val ds = localDataSource ?: return@withContext false
            ds.isPrefetchFresh(namespace, cid, updatedAt)
        }

    suspend fun savePrefetchedHistory(
        namespace: String,
        cid: String,
        updatedAt: Long,
        messages: List<ChatMessage>,
        ticket: ConversationHistoryCache.Ticket,
        isCurrent: () -> Boolean,
    ): Boolean = withContext(Dispatchers.IO) {
        val ds = localDataSource ?: return@withContext false
        if (!isCurrent()) return@withContext false
        // isCurrent is checked here and also passed to savePrefetch; true means only that
        // savePrefetch returned without throwing.
        ds.savePrefetch(namespace, cid, updatedAt, dedupeUserMessages(messages), ticket, isCurrent)
        true
    }

    /**
     * Apply feedback to a local message and persist the updated snapshot.
     * Returns false when the message is unknown or the snapshot became stale.
     */
    suspend fun setLocalMessageFeedback(
        conversationId: String,
        localId: String,
        feedback: UserFeedback?,
    ): Boolean {
        // The guards are captured before the in-memory update, so a clear racing with this call
        // makes the Room write skip.
        val ticket = ConversationHistoryCache.createTicket(conversationId)
        val pendingWriteCount = getPendingWriteCount(conversationId)
        // An unknown localId gives null and returns false before any Room work.
        val update = MessageStore.updateFeedbackRevision(conversationId, localId, feedback) ?: return false
        // NonCancellable keeps the joins and the Room write running even if the caller is
        // cancelled after the in-memory update; the dispatcher stays the caller's.
        return withContext(NonCancellable) {
            val ds = localDataSource ?: return@withContext false
            // Writes queued earlier for this conversation (and any clear-all) finish first, so
            // their older snapshots cannot land after this one.
            val (previousJob, clearAllJob) = synchronized(jobLock) {
                // The jobs are only read, not replaced, so writes enqueued later do not wait for
                // this one.
                cacheWriteJobs[conversationId] to cacheWriteJobs["*"]
            }
            previousJob?.join()
            clearAllJob?.join()
            if (!ConversationHistoryCache.isCurrent(ticket) ||
                getPendingWriteCount(conversationId) != pendingWriteCount
            ) {
                return@withContext false
            }
            val (messages, updatedAt) = update
            // The updatedAt from the feedback update is passed along with the filtered messages.
            ds.replaceMessages(conversationId, messages.filter { !it.isTransient }, updatedAt)
            true
        }
    }

    /**
     * Observe a conversation on its transport and probe its pending state.
     */
    fun subscribeConversation(conversationId: String) {
        // Blank or invalid ids are ignored, so no transport is contacted.
        if (conversationId.isBlank()) return
        if (!isValidConversationId(conversationId)) return
        resolveTransport(conversationId).sendObserveConversation(conversationId)
        resolveTransport(conversationId).probePendingOnForeground(conversationId)
    }

    private fun refreshConversationFlags(conversationId: String) {
        // Pending permission or ask-user requests count as ongoing activity, so the conversation
        // is marked streaming; otherwise MessageStore recomputes the state itself.
        if (hasLocalData(conversationId)) {
            MessageStore.setStreaming(conversationId, true)
            SessionStatusStore.setStreaming(conversationId, true)
        } else {
            MessageStore.refreshStreamingState(conversationId)
        }
    }

    private fun markConversationStopped(conversationId: String, reason: String?) {
        val store = MessageStore
        // Pending messages are finalized before streaming is turned off, in both stores.
        store.finalizePendingMessages(conversationId)
        store.setStreaming(conversationId, false)
        SessionStatusStore.setStreaming(conversationId, false, reason)
    }

    fun isRequestStateSupported(conversationId: String): Boolean {
        return resolveTransport(conversationId).supportsMessageListRequestState()
    }

    private fun hasLocalData(conversationId: String): Boolean {
        return PermissionRequestStore.getByConversation(conversationId).isNotEmpty() ||
                RequestStore.listForConversation(conversationId).isNotEmpty()
    }

    fun cancelPendingAsk(conversationId: String) {
        // Only the empty string is rejected; blank ids are passed on.
        if (conversationId.isEmpty()) return
        CancelRegistry.cancel(conversationId)
    }

    /**
     * Load conversation agents from AgentState.
     */
    fun loadConversationAgents(conversationId: String): List<AgentStateStore.AgentState> =
        AgentStateStore.getAgents(conversationId)

    /**
     * Observe conversation-level agents from AgentState.
     */
    fun observeConversationAgents(conversationId: String): LiveData<List<AgentStateStore.AgentState>> =
        AgentStateStore.observeAgents(conversationId)

    /**
     * Append a user message row created from local input (pending send).
     */
    fun sendMessage(
        conversationId: String,
        content: String,
        clientId: String,
        attachments: List<Attachment> = emptyList(),
        refCards: List<Map<String, Any?>>? = null,
    ) {
        appendUserMessage(
            conversationId = conversationId,
            content = content,
            clientId = clientId,
            attachments = attachments,
            refCards = refCards,
            agentId = null,
        )
    }

    /**
     * clientId serves as id, messageId and clientId. dedupeUserMessages can therefore merge this
     * row with a later row sharing that messageId, keeping whichever has a rowId. A blank agentId
     * after trimming becomes null, and empty attachments become null.
     */
    internal fun appendUserMessage(
        conversationId: String,
        content: String,
        clientId: String,
        attachments: List<Attachment>,
        refCards: List<Map<String, Any?>>?,
        agentId: String?,
    ) {
        // Optimistic insertion with SENDING status so UI shows pending + timestamp
        val userMsg = ChatMessage(
            id = clientId,
            conversationId = conversationId,
            role = Role.USER,
            agentId = agentId?.trim()?.takeIf { it.isNotEmpty() },
            content = content,
            status = Status.SENDING,
            ts = System.currentTimeMillis(),
            attachments = attachments.takeIf { it.isNotEmpty() },
            refCards = refCards,
            messageId = clientId,
            clientId = clientId,
        )
        MessageStore.upsertMessage(conversationId, userMsg)
        // Single-request 模型：发送后直接 streaming。
        MessageStore.setStreaming(conversationId, true)
        SessionStatusStore.setStreaming(conversationId, true)
        
        // Persist the snapshot to Room
        scheduleCacheWrite(conversationId)
    }


    // ─── Cache/incremental logic ─────────────────────────────────────

    private val staleConversationIds = mutableSetOf<String>()

    private val lastUpdatedAt = mutableMapOf<String, Long>()

    // Serialize Room writes and clears per conversation; "*" holds the clear-all job.
    private val cacheWriteJobs = mutableMapOf<String, Job>()
    /**
     * Guards cacheWriteJobs; every read and write of that map takes this lock.
     */
    private val jobLock = Any()

    // ─── Pending-write counter ──────────────────────────────────────

    // conversationId → number of clears issued for it; "*" counts clear-all.
    // Loads and writes snapshot the count and skip their work if it changed meanwhile.
    private val pendingWriteCounts = mutableMapOf<String, Int>()
    /**
     * Guards pendingWriteCounts for the increments, reads and shutdown clear.
     */
    private val pendingWriteLock = Any()

    private fun incrementPendingWrites(conversationId: String) {
        synchronized(pendingWriteLock) {
            // Example: with {"c":1,"*":2}, getPendingWriteCount("c") returns 3 and
            // getPendingWriteCount("d") returns 2.
            pendingWriteCounts[conversationId] = (pendingWriteCounts[conversationId] ?: 0) + 1
        }
    }

    // Sum of the per-conversation counter and the global ("*") counter.
    internal fun getPendingWriteCount(conversationId: String): Int = synchronized(pendingWriteLock) {
        (pendingWriteCounts[conversationId] ?: 0) + (pendingWriteCounts["*"] ?: 0)
    }

    // ─── In-memory state reset API ──────────────────────────────────────

    /**
     * Reset all in-memory caches and clear Room messages asynchronously.
     */
    fun resetAllState() {
        VideoTaskTracker.clearAll()
        ConversationHistoryCache.nextEpoch()
        // Raising "*" changes the count of every conversation, so all loads and writes snapshotted
        // earlier become stale.
        incrementPendingWrites("*")
        HistoryMessageManager.bumpAllRequestCounts()
        clearInMemoryCaches()
        // Memory is cleared synchronously; Room is cleared afterwards in the background.
        MessageStore.clearAll()
        
        // Async cleanup of Room to avoid blocking UI thread
        clearAllRoomMessages()
    }

    private fun clearAllRoomMessages() {
        val ds = localDataSource ?: return
        // Guard Room clears behind the same job graph as normal cache writes so a
        // clear-all can never overtake an in-flight write for an older conversation.
        synchronized(jobLock) {
            // Every registered job is cancelled and joined before clearAll, including any earlier
            // clear-all under "*".
            val existingJobs = cacheWriteJobs.values.toList()
            val job = scope?.launch {
                existingJobs.forEach { it.cancelAndJoin() }
                // Non-cancellation failures are swallowed, while cancellation is rethrown so the
                // job ends as cancelled.
                runCatching { ds.clearAll() }
                    .onFailure { if (it is CancellationException) throw it }
            }
            // The map is reset so "*" is the only entry; later writes join it through clearAllJob.
            // A finished clear-all stays registered, and joining it returns at once.
            cacheWriteJobs.clear()
            job?.let { cacheWriteJobs["*"] = it }
        }
    }

    private fun clearInMemoryCaches() {
        staleConversationIds.clear()
        lastUpdatedAt.clear()
    }

    // ─── Room query + merge helpers ──────────────────────────────────

    /**
     * Drop duplicate user rows: rows sharing a messageId keep the one with a rowId,
     * and rows without messageId/serverId are dropped when an identified user row
     * has the same content.
     */
    private fun dedupeUserMessages(messages: List<ChatMessage>): List<ChatMessage> {
        val userMessages = messages.filter { it.role == Role.USER }
        // With fewer than two user rows there is nothing to dedupe, so the same list is returned.
        if (userMessages.size < 2) return messages
        val byMessageId = LinkedHashMap<String, ChatMessage>()
        val droppedIds = LinkedHashSet<String>()
        for (message in userMessages) {
            val messageId = message.messageId
            // Rows without a messageId are handled only by the content rule below.
            if (messageId == null || messageId.isBlank()) continue
            val existing = byMessageId[messageId]
            if (existing == null) {
                byMessageId[messageId] = message
                continue
            }
            // The earlier row is kept only if it has a rowId and the newer one does not. Example:
            // A(rowId 5) then B(no rowId) keeps A; if both have rowIds, the later row wins.
            val kept = if (existing.rowId != null && message.rowId == null) existing else message
            val dropped = if (kept !== existing) existing else message
            byMessageId[messageId] = kept
            droppedIds.add(dropped.id)
        }
        // Contents of user rows that have a messageId or a serverId and non-blank content.
        val identifiedContents = userMessages
            .filter { !(it.messageId.isNullOrBlank() && it.serverId.isNullOrBlank()) && it.content.isNotBlank() }
            .map { it.content }
            .toSet()
        // Filtering by id also removes any other row whose id matches a dropped one. Non-user rows
        // are always kept.
        return messages.filter { message ->
            if (message.id in droppedIds) return@filter false
            !(message.role == Role.USER &&
                    message.messageId.isNullOrBlank() &&
                    message.serverId.isNullOrBlank() &&
                    message.content in identifiedContents)
        }
    }

    /**
     * Parse a running-sessions response into (conversationId, agentId) pairs.
     */
    private fun parseRunningSessions(result: Any?): List<Pair<String, String>> {
        // Accepts a JSONObject or a JSON string; any other type, a parse error or a missing
        // "sessions" array gives an empty list.
        if (result == null) return emptyList()
        return try {
            val json = when (result) {
                is JSONObject -> result
                is String -> JSON.parseObject(result)
                else -> return emptyList()
            }
            val sessions = json.getJSONArray("sessions") ?: return emptyList()
            (0 until sessions.size).mapNotNull { index ->
                val session = sessions.getJSONObject(index) ?: return@mapNotNull null
                val conversationId = session.getString("conversationId") ?: return@mapNotNull null
                // Sessions without conversationId are skipped; a missing agentId becomes "".
                conversationId to (session.getString("agentId") ?: "")
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    // ─── User switch / logout ─────────────────────────────────

    /**
     * Clear the conversation's in-memory state synchronously, then launch async
     * cleanup of Room to avoid blocking the UI.
     */
    fun clearConversation(conversationId: String) {
        VideoTaskTracker.clearConversation(conversationId)
        ConversationHistoryCache.bumpActivation(conversationId)
        
        // 1. Immediate logical clear in memory (MessageStore + request stores).
        incrementPendingWrites(conversationId)
        HistoryMessageManager.bumpRequestCount(conversationId)

        MessageStore.clearConversation(conversationId)
        PermissionRequestStore.removeByConversation(conversationId)
        RequestStore.removeConversation(conversationId)

        // 2. Async cleanup of Room DB.
        clearRoomMessages(conversationId)
    }

    private fun clearRoomMessages(conversationId: String) {
        val ds = localDataSource ?: return
        // The storage key is resolved synchronously, before the background job runs.
        val storageKey = ConversationHistoryCache.resolveStorageKey(conversationId)
        // Serialize per-conversation cancel/clear through the same job graph as cache writes
        // so only one DB mutator per conversation is ever in flight at a time.
        synchronized(jobLock) {
            // The earlier write or clear is cancelled and joined first; a cancelled write
            // completes its deferred with false.
            val oldJob = cacheWriteJobs[conversationId]
            val job = scope?.launch {
                // 1. Cancel old job (if any)
                oldJob?.cancelAndJoin()
                
                // 2. Background: delete messages (物理删除)
                runCatching {
                    ds.invalidateStorageKey(conversationId, storageKey)
                }.onFailure { if (it is CancellationException) throw it }
            }
            if (job != null) {
                // Registered so later writes join this clear; the entry is not removed when the
                // job finishes.
                cacheWriteJobs[conversationId] = job
            }
        }
    }

    private fun syncPendingAskUser() {
        val cid = currentConversationId ?: return
        if (cid.isBlank()) return
        // The token is taken before the fetch and handed to applyRemote together with the result;
        // a null token means nothing is fetched.
        val token = RequestStore.createSnapshotToken(cid) ?: return
        scope?.launch {
            RequestStore.applyRemote(token, resolveTransport(cid).fetchPendingAskUser(cid))
        }
    }

    /**
     * Trigger running-session synchronization and reconciliation of [reconcileCid].
     */
    fun syncRunningSessions(reconcileCid: String? = null) {
        scope?.launch {
            // With reconcileCid null, the query goes to the default transport and nothing is
            // reconciled.
            val running = parseRunningSessions(resolveTransport(reconcileCid).queryRunningSessions())
            val cid = reconcileCid ?: return@launch
            // Listed as running means flags are refreshed; otherwise the conversation is stopped
            // with a null reason.
            if (running.any { it.first == cid }) {
                refreshConversationFlags(cid)
            } else {
                markConversationStopped(cid, null)
            }
        }
    }

    fun loadHistory(
        conversationId: String,
        offset: Int,
        limit: Int,
        persistToRoom: Boolean = true,
        callback: LoadHistoryCallback? = null
    ) {
        HistoryMessageManager.loadHistory(conversationId, offset, limit, persistToRoom, callback)
    }

    fun requestHistoryList(conversationId: String) {
        // Blank ids and transports without request-state support are a no-op.
        if (conversationId.isBlank()) return
        val conversationTransport = resolveTransport(conversationId)
        if (!conversationTransport.supportsMessageListRequestState()) return
        conversationTransport.beginHistoryList(conversationId)
    }

    /** Mark session as read in Room. */
    fun markSessionRead(id: String) {
        val ds = localDataSource ?: return
        val s = scope ?: return
        // The read time is taken when the coroutine runs, not when this method is called.
        s.launch { ds.updateLastReadAt(id, System.currentTimeMillis()) }
    }
}
