/*
 * Holds chat messages per conversation in memory behind one lock and publishes copies of each list
 * to Android LiveData on the main thread. Writes such as mergeHistory, upsertMessage and upsertAll
 * find an existing row through findMatchIndex and fold the two versions with mergeMessage. They
 * then refresh the lookup maps keyed by uniqueId or clientId, rowId and toolCallId, re-sort by
 * orderKey then ts, and call scheduleFlush. scheduleFlush batches conversation ids and posts one
 * delayed drain, which copies the lists under the lock and sets the LiveData values outside it.
 * Streaming flags live in separate Boolean LiveData set through the main handler, and feedback
 * edits carry a revision number so that a later rollback or clear only touches rows still at that
 * revision.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.galnetra.work.sdk.aichat.history.ConversationHistoryCache
import com.galnetra.work.sdk.aichat.history.HistoryMergeMode
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.MessageDisplaySegmentModel
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.model.Status
import com.galnetra.work.sdk.aichat.model.UserFeedback
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import com.galnetra.work.sdk.aichat.store.SessionStatusStore
import java.util.Locale

/** Thread-safe in-memory message store with per-conversation LiveData snapshots. */
object MessageStore {
    private const val LOG_TAG = "AccioWork-MessageStore"

    /**
     * Single monitor guarding every map below plus pendingFlush and flushScheduled; the index and
     * flush helpers rely on the caller already holding it, while LiveData values are assigned
     * outside it.
     */
    private val lock = Any()
    /**
     * Ordered message list per conversation, re-sorted by orderKey then ts after writes; every
     * snapshot and lookup position comes from this list.
     */
    private val messagesByConversation = mutableMapOf<String, MutableList<ChatMessage>>()
    /**
     * These three maps hold a copy of a row under uniqueId (or clientId), rowId and toolCallId; a
     * later row with the same key replaces the entry, and findMatchIndex uses an entry only to get
     * an id, then finds that id's position in the list.
     */
    private val byUniqueId = mutableMapOf<String, MutableMap<String, ChatMessage>>()
    private val byRowId = mutableMapOf<String, MutableMap<String, ChatMessage>>()
    private val byToolCallId = mutableMapOf<String, MutableMap<String, ChatMessage>>()

    /**
     * One LiveData per conversation, created lazily by observeMessages, publishSnapshots or
     * moveConversation.
     */
    private val snapshotLiveData = mutableMapOf<String, MutableLiveData<List<ChatMessage>>>()
    /**
     * Streaming flag per conversation, starting at false when first requested.
     */
    private val streamingLiveData = mutableMapOf<String, MutableLiveData<Boolean>>()

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Conversation ids waiting for the next drain; being a set, repeated writes within the delay
     * publish each conversation once.
     */
    private val pendingFlush = mutableSetOf<String>()
    /**
     * True while a drain is posted and has not run yet, so scheduleFlush posts at most one at a
     * time.
     */
    private var flushScheduled = false
    private const val FLUSH_DELAY_MS = 16L

    /**
     * Ids of rows that arrived through incremental history merges; getVisibleMessages hides these.
     */
    private val historyIdsByConversation = mutableMapOf<String, MutableSet<String>>()
    /**
     * Per conversation and per messageId (or local id): the group rows captured before the first
     * pending feedback change, paired with the newest revision issued for them.
     */
    private val pendingRevisions = mutableMapOf<String, MutableMap<String, Pair<List<ChatMessage>, Long>>>()
    private var lastRevision = 0L  // monotonically increasing feedback revision counter

    /**
     * Returns the subclass so that losing the last observer can trim the repository.
     */
    private fun createLiveData(conversationId: String, initialValue: List<ChatMessage>): MutableLiveData<List<ChatMessage>> {
        return ConversationLiveData(conversationId, initialValue)
    }

    private fun publishSnapshots(snapshots: Map<String, List<ChatMessage>>) {
        snapshots.forEach { (cid, snapshot) ->
            val live = synchronized(lock) {
                snapshotLiveData.getOrPut(cid) { createLiveData(cid, snapshot) }
            }
            // Assigning value needs the main thread; the drain posted to mainHandler provides it,
            // and a caller of flushPendingSnapshots must be on it as well.
            live.value = snapshot
        }
    }

    private fun runOnMainThread(block: () -> Unit) {
        // Runs inline when already on the main looper, so the update is visible before the caller
        // returns; otherwise it is queued on mainHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    /**
     * Merge history messages into the local cache.
     *
     * - Removes local messages already covered by the history (by id, uniqueId, messageId or content).
     * - On initial load, drops remaining local messages the filter does not retain and re-orders the rest
     *   relative to the history entries.
     * - Reconciles the history entries with the remaining local messages.
     * - Removes SENDING user messages whose content already exists as a persisted user message.
     */
    fun mergeHistory(
        conversationId: String,
        historyMessages: List<ChatMessage>,
        mode: HistoryMergeMode,
        forceCoverRequestIds: Set<String> = emptySet(),
        retainRequestIds: Set<String> = emptySet()
    ) {
        // Every step, including index rebuilds and scheduleFlush, runs under the lock, so no
        // snapshot copy can see a half-merged list.
        synchronized(lock) {
            val cached = messagesByConversation.getOrPut(conversationId) { mutableListOf() }
            // History rows are passed through ChatFeedbackUtil.attachCachedFeedback with the
            // cached rows first, and all later steps use this result rather than historyMessages.
            val mergedHistory = ChatFeedbackUtil.attachCachedFeedback(historyMessages, cached)
            val isInitialLoad = mode == HistoryMergeMode.INITIAL

            // With nothing cached the else branch just appends the history, with orderKey equal to
            // its position.
            if (cached.isNotEmpty()) {
                val historyMessageIds = mergedHistory.mapNotNull { it.messageId }.toSet()
                // Falls back to clientId when uniqueId is null, the same key indexMessage uses.
                val historyUniqueIds = mergedHistory.mapNotNull { it.uniqueId ?: it.clientId }.toSet()
                // Only non-blank user texts are collected, so an empty local user row is never
                // pruned by content.
                val historyUserContents = mergedHistory
                    .filter { it.role == Role.USER && it.content.isNotBlank() }
                    .map { it.content }
                    .toSet()
                val historyIds = mergedHistory.map { it.id }.toSet()

                // 1. Identify cached messages covered by server history
                val coveredIndices = linkedSetOf<Int>()
                // Coverage is decided for every row before any removal, so indices stay valid
                // during the scan. On an initial load an unfinished row is kept unless its trimmed
                // requestId is in forceCoverRequestIds; a null requestId becomes empty text.
                cached.forEachIndexed { index, msg ->
                    val covered = when {
                        // Transient messages are always replaced
                        msg.isTransient -> true
                        // Incremental merge: covered when the same id is in history
                        !isInitialLoad -> msg.id in historyIds
                        // Unfinished messages are only covered for the force-cover request ids
                        isUnfinished(msg) && msg.requestId?.trim().orEmpty() !in forceCoverRequestIds -> false
                        // Non-user rows are judged by ChatMessageFilter.isCoveredByHistory, user
                        // rows by shouldPrune.
                        msg.role != Role.USER -> ChatMessageFilter.isCoveredByHistory(msg, mergedHistory)
                        else -> shouldPrune(msg, historyUniqueIds, historyMessageIds, historyUserContents)
                    }
                    if (covered) coveredIndices.add(index)
                }

                // Remove covered messages
                if (coveredIndices.isNotEmpty()) {
                    val removedCount = coveredIndices.size
                    // Indices are removed in ascending order with a running shift because each
                    // removal moves later rows one place left: covered indices [1, 3, 4] become
                    // removeAt(1), removeAt(2), removeAt(2).
                    coveredIndices.toList().sorted().forEachIndexed { shift, index ->
                        cached.removeAt(index - shift)
                    }
                    // The lookup maps still point at removed rows, so they are rebuilt from the
                    // shortened list.
                    reindexConversation(conversationId, cached)
                    DplLogger.logVerbose(LOG_TAG, "mergeHistory: removed $removedCount covered local msgs, cid=$conversationId")
                }

                // 2. Prepare incoming history messages
                val incoming: List<ChatMessage>
                if (isInitialLoad) {
                    val historySize = mergedHistory.size
                    // In initial mode the history's own order becomes its orderKey, from 0 to size
                    // - 1.
                    incoming = mergedHistory.mapIndexed { idx, msg -> msg.copy(orderKey = idx.toDouble()) }
                    val beforeSize = cached.size
                    // Counted before the filter runs and used only in the log line below.
                    val keptActiveStreaming = cached.count { it.status != Status.SENDING && isUnfinished(it) }
                    // Which remaining local rows survive is decided by
                    // ChatMessageFilter.shouldDropOnInitialLoad, given the history messageIds and
                    // retainRequestIds.
                    cached.removeAll { ChatMessageFilter.shouldDropOnInitialLoad(it, historyMessageIds, retainRequestIds) }
                    DplLogger.logVerbose(
                        LOG_TAG,
                        "mergeHistory: initialLoad remainder cid=$conversationId before=$beforeSize after=${cached.size} keptActiveStreaming=$keptActiveStreaming"
                    )
                    if (cached.isNotEmpty()) {
                        // Rebuilt after the drop, before the rows are re-keyed below.
                        reindexConversation(conversationId, cached)
                        // Place each remaining local message after the history entries sharing its messageId
                        cached.sortedWith(compareBy<ChatMessage> { it.orderKey }.thenBy { it.ts })
                            .forEachIndexed { position, msg ->
                                val index = cached.indexOfFirst { it.id == msg.id }
                                // The sorted copy holds the rows as they were before this loop, so
                                // each is looked up by id in cached before being replaced; the
                                // sort only fixes the position counter.
                                if (index >= 0) {
                                    val anchor = incoming
                                        .filter { it.messageId == msg.messageId }
                                        .mapNotNull { it.orderKey }
                                        .maxOrNull()
                                    // Rows whose messageId matches history rows go just after the
                                    // highest such key, 0.01 per position; the others go after the
                                    // history. With 5 history rows, a row at position 0 anchored
                                    // to key 3 gets 3.01, and an unanchored row at position 2 gets
                                    // 7.0. The step uses the overall position and is not reset per
                                    // anchor.
                                    val orderKey = if (anchor != null) {
                                        anchor + (position + 1) * 0.01
                                    } else {
                                        (position + historySize).toDouble()
                                    }
                                    cached[index] = msg.copy(orderKey = orderKey)
                                }
                            }
                    }
                } else {
                    // Incremental: place history before the earliest cached message
                    val minOrderKey = cached.mapNotNull { it.orderKey }.minOrNull()
                    // History is placed directly before the lowest cached key: a minimum of 10.0
                    // with 3 history rows gives 7.0, 8.0, 9.0; with no cached key the base is 0
                    // and they become -3.0, -2.0, -1.0.
                    val base = (minOrderKey ?: 0.0) - mergedHistory.size
                    incoming = mergedHistory.mapIndexed { idx, msg -> msg.copy(orderKey = idx + base) }
                }

                // 3. Reconcile remaining local messages with the history entries
                incoming.forEach { msg ->
                    val index = findMatchIndex(conversationId, msg, cached)
                    // A matched row that isNonUserRow accepts is merged field by field with
                    // mergeMessage; any other matched row is replaced by the history row outright.
                    if (index >= 0) {
                        val current = cached[index]
                        val merged = (if (isNonUserRow(msg)) mergeMessage(current, msg) else msg)
                            .copy(orderKey = if (isInitialLoad) msg.orderKey else current.orderKey)
                        // Old index entries are dropped before the replacement is indexed, because
                        // the merge may have changed its keys.
                        removeFromIndexes(conversationId, current)
                        cached[index] = merged
                        indexMessage(conversationId, merged)
                    } else {
                        // New message from server, not matching any local one
                        cached.add(msg)
                        indexMessage(conversationId, msg)
                    }
                }

                // Store history IDs for visibility filtering
                if (!isInitialLoad) {
                    // Only incremental merges record ids here; an initial load or an empty cache
                    // leaves the set as it was.
                    val ids = historyIdsByConversation.getOrPut(conversationId) { mutableSetOf() }
                    incoming.forEach { ids.add(it.id) }
                }

                // 4. Purge SENDING user messages already persisted with the same content
                val persistedUserContents = cached.filter {
                    // Only finalized, non-SENDING user rows count as persisted.
                    it.role == Role.USER && it.status != Status.SENDING && it.finalized
                }.map { it.content }.toSet()

                // A SENDING user row with no messageId or serverId whose text equals such a row is
                // dropped, e.g. a local SENDING 'hi' next to a merged, finalized 'hi' from
                // history.
                val orphanRemoved = cached.removeAll { msg ->
                    msg.role == Role.USER &&
                        msg.status == Status.SENDING &&
                        msg.messageId.isNullOrBlank() &&
                        msg.serverId.isNullOrBlank() &&
                        msg.content in persistedUserContents
                }
                if (orphanRemoved) {
                    reindexConversation(conversationId, cached)
                    DplLogger.logVerbose(LOG_TAG, "mergeHistory: removed orphaned SENDING user msgs, cid=$conversationId")
                }

                // Sorted by orderKey then ts; rows with a null orderKey sort first, since null
                // compares lower.
                sortMessages(cached)
                scheduleFlush(conversationId)
            } else {
                // Empty cache: history is taken as is, with orderKey equal to its index, and no
                // ids are recorded for visibility filtering.
                mergedHistory.forEachIndexed { idx, msg ->
                    val finalMsg = msg.copy(orderKey = idx.toDouble())
                    cached.add(finalMsg)
                    indexMessage(conversationId, finalMsg)
                }
                sortMessages(cached)
                scheduleFlush(conversationId)
            }
        }
    }

    /**
     * Inserts one row or merges it into the row it matches, in a fixed order. Display segments are
     * prepared against the cache and feedback is attached. Placeholder tool rows with the same
     * toolCallId are dropped when a real result arrives, then the match is looked up, merged and
     * indexed. A new row without orderKey takes its ts as key.
     */
    fun upsertMessage(conversationId: String, message: ChatMessage) {
        synchronized(lock) {
            // Receives the message exactly as passed in, before preparation or merging.
            MessageUpsertTracker.track(message)
            ConversationHistoryCache.bumpActivation(conversationId)
            val cached = messagesByConversation.getOrPut(conversationId) { mutableListOf() }
            // prepareIncoming runs its own findMatchIndex against the same list to merge display
            // segments before the real match below.
            val prepared = prepareIncoming(message, cached)
            val withFeedback = ChatFeedbackUtil.attachCachedFeedback(listOf(prepared), cached).single()
            var incoming = withFeedback
            // A real tool result replaces the placeholders for its tool call
            if (withFeedback.role == Role.TOOL && !withFeedback.toolCallId.isNullOrBlank() && !isPlaceholder(withFeedback) &&
                cached.removeAll { it.role == Role.TOOL && it.toolCallId == withFeedback.toolCallId && isPlaceholder(it) }
            ) {
                // Removing placeholders shifts list positions and leaves stale entries, so the
                // indexes are rebuilt before findMatchIndex reads them.
                reindexConversation(conversationId, cached)
            }
            // Looked up after the removal, so the index refers to the shortened list.
            val index = findMatchIndex(conversationId, incoming, cached)
            val current = if (index >= 0) cached[index] else null
            if (current != null) {
                // Same rule as in mergeHistory: only rows isNonUserRow accepts are merged; others
                // replace the match but inherit its orderKey when they have none.
                if (isNonUserRow(incoming)) {
                    incoming = mergeMessage(current, incoming)
                }
                if (incoming.orderKey == null) {
                    incoming = incoming.copy(orderKey = current.orderKey)
                }
            } else {
                if (incoming.orderKey == null) {
                    incoming = incoming.copy(orderKey = incoming.ts.toDouble())
                }
            }

            // Apply content-driven displaySegments merging for assistant messages
            val finalIncoming = mergeAssistantContent(incoming)

            if (current != null) {
                // Index entries of the replaced row are removed only where they still point at it,
                // then the new version is indexed.
                removeFromIndexes(conversationId, current)
                cached[index] = finalIncoming
            } else {
                cached.add(finalIncoming)
            }
            indexMessage(conversationId, finalIncoming)
            sortMessages(cached)
            scheduleFlush(conversationId)
        }
    }

    /**
     * Batch variant that matches, merges and indexes each row in turn, then sorts once and
     * schedules one flush. Unlike upsertMessage it skips prepareIncoming, feedback attachment,
     * placeholder removal, mergeAssistantContent and MessageUpsertTracker, so rows keep the
     * segments they carry. A later row in the batch can match an earlier one because each is
     * indexed before the next lookup.
     */
    fun upsertAll(conversationId: String, incoming: List<ChatMessage>) {
        synchronized(lock) {
            ConversationHistoryCache.bumpActivation(conversationId)
            val cached = messagesByConversation.getOrPut(conversationId) { mutableListOf() }
            incoming.forEach { msg0 ->
                var msg = msg0
                val index = findMatchIndex(conversationId, msg, cached)
                val current = if (index >= 0) cached[index] else null
                if (current != null) {
                    if (isNonUserRow(msg)) {
                        msg = mergeMessage(current, msg)
                    }
                    if (msg.orderKey == null) {
                        msg = msg.copy(orderKey = current.orderKey)
                    }
                    removeFromIndexes(conversationId, current)
                    cached[index] = msg
                } else {
                    if (msg.orderKey == null) {
                        msg = msg.copy(orderKey = msg.ts.toDouble())
                    }
                    cached.add(msg)
                }
                indexMessage(conversationId, msg)
            }
            sortMessages(cached)
            scheduleFlush(conversationId)
        }
    }

    /**
     * With includeUnfinished false, only rows flagged streaming are finalized. With true,
     * unfinalized non-user rows are finalized as well, but rows ChatMessageFilter.isUnsynced
     * reports are left as they are. Afterwards missing tool results get placeholder rows.
     */
    fun finalizePendingMessages(conversationId: String, includeUnfinished: Boolean = false) {
        synchronized(lock) {
            val messages = messagesByConversation[conversationId] ?: return
            var changed = false
            for (idx in 0 until messages.size) {
                val msg = messages[idx]
                val keepUnsynced = includeUnfinished && ChatMessageFilter.isUnsynced(msg)
                if (!keepUnsynced &&
                    (msg.streaming || (includeUnfinished && !msg.finalized && msg.role != Role.USER))
                ) {
                    // Replaced by a copy and re-indexed so the lookup maps hold the finalized
                    // version.
                    messages[idx] = msg.copy(streaming = false, finalized = true)
                    indexMessage(conversationId, messages[idx])
                    changed = true
                }
            }

            // Add placeholder tool rows for assistant tool calls without a tool message
            val placeholders = ArrayList<ChatMessage>()
            // Placeholders are gathered in a separate list and added after the loop, since
            // messages is being iterated.
            for (msg in messages) {
                if (msg.role != Role.ASSISTANT) continue
                val toolCalls = msg.toolCalls
                if (toolCalls.isNullOrEmpty()) continue
                var step = 1
                for (spec in toolCalls) {
                    // Any tool row for the call, real or placeholder, or one already planned in
                    // this pass, means no new placeholder, so repeated calls add no duplicates.
                    if (messages.any { it.role == Role.TOOL && it.toolCallId == spec.id && !isPlaceholder(it) }) continue
                    if (messages.any { it.role == Role.TOOL && it.toolCallId == spec.id && isPlaceholder(it) }) continue
                    if (placeholders.any { it.toolCallId == spec.id }) continue
                    val baseOrder = msg.orderKey
                    // Keys step by 0.001 after the assistant row: orderKey 5.0 with two missing
                    // results gives 5.001 and 5.002. step only advances when a key is made, and a
                    // null base leaves the key null, which sorts before keyed rows.
                    val orderKey = if (baseOrder != null) {
                        val key = baseOrder + step * 0.001
                        step++
                        key
                    } else {
                        null
                    }
                    // The id is 'placeholder-' plus the call id, one of the two marks
                    // isPlaceholder checks; ts is the assistant's plus one, so with both keys null
                    // it still sorts after the assistant row.
                    placeholders.add(
                        ChatMessage(
                            id = "placeholder-${spec.id}",
                            conversationId = conversationId,
                            role = Role.TOOL,
                            content = "",
                            toolCallId = spec.id,
                            toolName = spec.name,
                            metadata = mapOf("is_pending" to false, "is_placeholder" to true),
                            streaming = false,
                            finalized = true,
                            status = Status.SENT,
                            ts = msg.ts + 1L,
                            orderKey = orderKey
                        )
                    )
                }
            }
            if (placeholders.isNotEmpty()) {
                for (placeholder in placeholders) {
                    messages.add(placeholder)
                    indexMessage(conversationId, placeholder)
                }
                DplLogger.logVerbose(
                    LOG_TAG,
                    "finalizePendingMessages: added ${placeholders.size} tool placeholders, cid=$conversationId"
                )
                changed = true
            }
            // Nothing is sorted or published when no row changed.
            if (changed) {
                sortMessages(messages)
                scheduleFlush(conversationId)
            }
        }
    }

    /**
     * Publishes pending snapshots now instead of waiting for the delayed drain, so it must run on
     * the main thread. Clearing flushScheduled lets the next write post a fresh drain; a drain
     * already posted still runs and finds nothing to publish.
     */
    fun flushPendingSnapshots() {
        // Copies are taken under the lock, so later writes cannot change what observers receive.
        val snapshots = synchronized(lock) {
            if (pendingFlush.isEmpty()) return
            flushScheduled = false
            val conversationIds = pendingFlush.toList()
            pendingFlush.clear()
            // A conversation without a list is published as an empty list.
            conversationIds.associateWith { cid ->
                messagesByConversation[cid]?.toList() ?: emptyList()
            }
        }
        publishSnapshots(snapshots)
    }

    /**
     * Target of the delayed post in scheduleFlush, so it always runs on the main thread; unlike
     * flushPendingSnapshots it does not return early when nothing is pending.
     */
    private fun drainPendingSnapshots() {
        val snapshots = synchronized(lock) {
            flushScheduled = false
            val conversationIds = pendingFlush.toList()
            pendingFlush.clear()
            conversationIds.associateWith { cid ->
                messagesByConversation[cid]?.toList() ?: emptyList()
            }
        }
        publishSnapshots(snapshots)
    }

    private val pendingRequestIds = mutableMapOf<String, Set<String>>()

    /** The requests of a conversation the history reports still running. */
    fun updatePendingRequests(conversationId: String, requestIds: Set<String>) {
        synchronized(lock) { pendingRequestIds[conversationId] = requestIds }
    }

    /**
     * A missing list and an empty list both count as no messages.
     */
    fun hasMessages(conversationId: String): Boolean =
        synchronized(lock) { !messagesByConversation[conversationId].isNullOrEmpty() }

    /** Publishes the conversation's rows again (after a store they depend on changed). */
    fun refreshConversation(conversationId: String) {
        // Goes through the normal batching, so the republish arrives with the next drain.
        synchronized(lock) { scheduleFlush(conversationId) }
    }

    fun getMessages(conversationId: String): List<ChatMessage> {
        synchronized(lock) {
            // Returns a copy, so callers can hold it while the store changes.
            return messagesByConversation[conversationId]?.toList() ?: emptyList()
        }
    }

    /**
     * Hides rows whose ids were recorded by incremental history merges, unless
     * ChatFeedbackUtil.collectFeedbackGroupIds lists them. With no recorded ids the full list is
     * returned as a copy.
     */
    fun getVisibleMessages(conversationId: String): List<ChatMessage> {
        val cached = synchronized(lock) {
            // A return inside the inline synchronized block leaves getVisibleMessages itself,
            // after the lock is released.
            val list = messagesByConversation[conversationId] ?: return emptyList()
            val historyIds = historyIdsByConversation[conversationId] ?: emptySet<String>()
            if (historyIds.isEmpty()) return list.toList()

            // Messages of feedback groups stay visible even when they came from history.
            val groupIdsToPreserve = ChatFeedbackUtil.collectFeedbackGroupIds(list)

            val filtered = mutableListOf<ChatMessage>()
            for (msg in list) {
                val inHistory = msg.id in historyIds
                val inFeedbackChain = msg.id in groupIdsToPreserve
                if (inHistory && !inFeedbackChain) {
                    continue
                }
                filtered.add(msg)
            }
            filtered
        }
        return cached
    }

    /**
     * Unlike hasMessages, an existing but empty list counts, such as one created by getOrPut in an
     * upsert.
     */
    fun hasConversation(conversationId: String): Boolean {
        synchronized(lock) {
            return messagesByConversation.containsKey(conversationId)
        }
    }

    /**
     * Builds an updated copy with reasoning and content text appended as display segments. Nothing
     * is stored, so the result still has to be upserted. Reasoning is appended first, so content
     * follows it when both are given; an empty string skips its segment. The cached rows are read
     * only to choose new segment orders.
     */
    fun appendStreamingText(message: ChatMessage, reasoning: String, content: String): ChatMessage {
        synchronized(lock) {
            val cached = messagesByConversation[message.conversationId] ?: emptyList()
            var updated = message
            if (reasoning.isNotEmpty()) {
                updated = updated.appendSegment("reasoning", reasoning, cachedMessages = cached)
            }
            if (content.isNotEmpty()) {
                updated = updated.appendSegment("content", content, cachedMessages = cached)
            }
            return updated
        }
    }

    /**
     * Marks the newest user row that is SENT or SENDING as FAILED; rows in other statuses are
     * skipped, and nothing happens if none qualifies.
     */
    fun markLastUserFailed(conversationId: String) {
        synchronized(lock) {
            val messages = messagesByConversation[conversationId] ?: return
            val targetIndex = messages.indices.reversed().firstOrNull { idx ->
                val msg = messages[idx]
                msg.role == Role.USER && (msg.status == Status.SENT || msg.status == Status.SENDING)
            } ?: return
            val target = messages[targetIndex]
            messages[targetIndex] = target.copy(status = Status.FAILED)
            indexMessage(conversationId, messages[targetIndex])
            DplLogger.logVerbose(
                LOG_TAG,
                "markLastUserMessageFailed cid=$conversationId msgId=${messages[targetIndex].id}"
            )
            scheduleFlush(conversationId)
        }
    }

    /**
     * Only clears streaming; finalized stays as it is, unlike finalizePendingMessages.
     */
    fun clearStreamingFlags(conversationId: String) {
        synchronized(lock) {
            val messages = messagesByConversation[conversationId] ?: return
            var changed = false
            for (idx in 0 until messages.size) {
                if (messages[idx].streaming) {
                    messages[idx] = messages[idx].copy(streaming = false)
                    indexMessage(conversationId, messages[idx])
                    changed = true
                }
            }
            if (changed) {
                scheduleFlush(conversationId)
            }
        }
    }

    /**
     * The messageId parameter is compared with each row's local id. Index entries are removed by
     * key alone, without the id check removeFromIndexes makes.
     */
    fun removeMessage(conversationId: String, messageId: String) {
        synchronized(lock) {
            val messages = messagesByConversation[conversationId] ?: return
            val index = messages.indexOfFirst { it.id == messageId }
            if (index < 0) return
            val removed = messages.removeAt(index)
            byUniqueId[conversationId]?.remove(removed.uniqueId ?: removed.clientId ?: removed.id)
            byRowId[conversationId]?.remove(removed.rowId ?: removed.id)
            val toolCallId = removed.toolCallId
            if (toolCallId != null) {
                byToolCallId[conversationId]?.remove(toolCallId)
            }
            scheduleFlush(conversationId)
        }
    }

    /**
     * Empties every store and the message LiveData, but leaves streamingLiveData in place and
     * returns nothing; clearAll also resets streaming flags. The emptying is always posted, even
     * from the main thread. The map is cleared first, so later observeMessages calls get new
     * LiveData objects while existing observers receive the empty list.
     */
    fun resetAll() {
        synchronized(lock) {
            pendingRevisions.clear()
            messagesByConversation.clear()
            byUniqueId.clear()
            byRowId.clear()
            byToolCallId.clear()
            historyIdsByConversation.clear()
            pendingFlush.clear()
            flushScheduled = false
            val liveDatas = snapshotLiveData.values.toList()
            // The LiveData list was copied because the map is cleared before this post runs.
            mainHandler.post {
                liveDatas.forEach { it.value = emptyList() }
            }
            snapshotLiveData.clear()
        }
    }

    /**
     * Returns the result of Handler.post, which is false when the main looper is exiting and the
     * reset values were not queued.
     */
    fun clearAll(): Boolean {
        synchronized(lock) {
            pendingRevisions.clear()
            messagesByConversation.clear()
            byUniqueId.clear()
            byRowId.clear()
            byToolCallId.clear()
            historyIdsByConversation.clear()
            pendingFlush.clear()
            flushScheduled = false
            val snapshotList = snapshotLiveData.values.toList()
            val streamingList = streamingLiveData.values.toList()
            snapshotLiveData.clear()
            streamingLiveData.clear()
            return mainHandler.post {
                snapshotList.forEach { it.value = emptyList() }
                streamingList.forEach { it.value = false }
            }
        }
    }

    /**
     * Drops one conversation from every map, from pending flushes and from SessionStatusStore. The
     * removed LiveData objects are set to empty and false later on the main thread, and the
     * boolean is Handler.post's result.
     */
    fun clearConversation(conversationId: String): Boolean {
        synchronized(lock) {
            pendingRevisions.remove(conversationId)
            messagesByConversation.remove(conversationId)
            byUniqueId.remove(conversationId)
            byRowId.remove(conversationId)
            byToolCallId.remove(conversationId)
            historyIdsByConversation.remove(conversationId)
            pendingFlush.remove(conversationId)
            val snapshot = snapshotLiveData.remove(conversationId)
            val streaming = streamingLiveData.remove(conversationId)
            SessionStatusStore.remove(conversationId)
            return mainHandler.post {
                snapshot?.value = emptyList()
                streaming?.value = false
            }
        }
    }

    /**
     * Moves rows from one id to another, merging them with rows already under the new id. User
     * rows match through isSameMessage and keep the destination's content and status unless those
     * are empty or null. Other rows match through findMatchIndex and mergeMessage. The streaming
     * flag carries over, SessionStatusStore is renamed, and the destination snapshot is published
     * directly rather than through scheduleFlush. Equal ids or a missing source do nothing.
     */
    fun moveConversation(fromCid: String, toCid: String) {
        if (fromCid == toCid) return
        // Assigned inside the lock and read after it; the early return on a missing source skips
        // both the assignment and the read.
        lateinit var dest: MutableLiveData<List<ChatMessage>>
        lateinit var snapshot: List<ChatMessage>
        lateinit var toStreamingLd: MutableLiveData<Boolean>
        var wasStreaming = false
        synchronized(lock) {
            val source = messagesByConversation.remove(fromCid) ?: return
            val target = messagesByConversation.getOrPut(toCid) { mutableListOf() }
            for (msg in source) {
                val updated = msg.copy(conversationId = toCid)
                val index = if (updated.role == Role.USER) {
                    target.indexOfFirst { isSameMessage(it, updated) }
                } else {
                    findMatchIndex(toCid, updated, target)
                }
                if (index >= 0) {
                    val existing = target[index]
                    var merged = mergeMessage(existing, updated)
                    if (updated.role == Role.USER) {
                        merged = merged.copy(
                            content = existing.content.ifEmpty { updated.content },
                            status = existing.status ?: updated.status
                        )
                    }
                    target[index] = merged
                } else {
                    target.add(updated)
                }
                // Rebuilt after each row, so the next findMatchIndex sees entries for rows just
                // added.
                reindexConversation(toCid, target)
            }

            byUniqueId.remove(fromCid)
            byRowId.remove(fromCid)
            byToolCallId.remove(fromCid)
            pendingFlush.remove(fromCid)

            // The source flag object is dropped from the map; only its current value is carried
            // over.
            wasStreaming = streamingLiveData.remove(fromCid)?.value == true
            toStreamingLd = streamingLiveData.getOrPut(toCid) { MutableLiveData(false) }
            SessionStatusStore.renameConversation(fromCid, toCid)
            sortMessages(target)
            snapshot = target.toList()
            // Created here only when the destination was never observed; otherwise the existing
            // object is reused and updated below.
            dest = snapshotLiveData.getOrPut(toCid) { createLiveData(toCid, snapshot) }
            snapshotLiveData.remove(fromCid)
        }

        // Runs on the main thread; the streaming value is written only when it differs, so
        // observers are not notified with an unchanged flag.
        runOnMainThread {
            dest.value = snapshot
            if (toStreamingLd.value != wasStreaming) {
                toStreamingLd.value = wasStreaming
            }
        }
    }

    /**
     * Always posts, even from the main thread, so isStreaming returns the old value until the post
     * runs; every call notifies observers, even when the value is unchanged.
     */
    fun setStreaming(conversationId: String, streaming: Boolean) {
        ConversationHistoryCache.bumpActivation(conversationId)
        val live = synchronized(lock) {
            streamingLiveData.getOrPut(conversationId) { MutableLiveData(false) }
        }
        mainHandler.post {
            dispatchStreamingValue(live, streaming)
        }
    }

    /**
     * Same as setStreaming without bumpActivation; the value is compared first, so observers are
     * not notified again for an unchanged flag.
     */
    fun setStreamingIfChanged(conversationId: String, streaming: Boolean) {
        val live = synchronized(lock) {
            streamingLiveData.getOrPut(conversationId) { MutableLiveData(false) }
        }
        mainHandler.post {
            setIfChanged(live, streaming)
        }
    }

    private fun dispatchStreamingValue(live: MutableLiveData<Boolean>, streaming: Boolean) {
        live.value = streaming
    }

    fun notifyMessagesChanged(conversationId: String) {
        synchronized(lock) { scheduleFlush(conversationId) }
    }

    /**
     * Drops non-user rows of the given requests that have no rowId and that
     * ChatMessageFilter.isUnsynced does not report. Each requestId is trimmed before comparing,
     * and an empty set returns without locking.
     */
    fun removeOrphanAssistants(conversationId: String, requestIds: Set<String>) {
        if (requestIds.isEmpty()) return
        synchronized(lock) {
            val cached = messagesByConversation[conversationId] ?: return
            val beforeSize = cached.size
            cached.removeAll { msg ->
                msg.requestId?.trim().orEmpty() in requestIds &&
                    msg.role != Role.USER &&
                    msg.rowId.isNullOrBlank() &&
                    !isUnfinished(msg)
            }
            if (cached.size == beforeSize) return
            reindexConversation(conversationId, cached)
            DplLogger.logVerbose(
                LOG_TAG,
                "removeCacheAssistantsWithoutRowId cid=$conversationId removed=${beforeSize - cached.size} rids=${requestIds.size}"
            )
            scheduleFlush(conversationId)
        }
    }

    /**
     * Removes non-user rows whose messageId is in the set; user rows and rows without a messageId
     * always stay.
     */
    fun removeByMessageIds(conversationId: String, messageIds: Set<String>) {
        synchronized(lock) {
            val cached = messagesByConversation[conversationId] ?: return
            val beforeSize = cached.size
            cached.removeAll { msg ->
                msg.role != Role.USER && msg.messageId in messageIds
            }
            val removed = beforeSize - cached.size
            if (removed == 0) return
            reindexConversation(conversationId, cached)
            DplLogger.logVerbose(
                LOG_TAG,
                "removeByMessageIds cid=$conversationId removed=$removed msgIds=${messageIds.size}"
            )
            scheduleFlush(conversationId)
        }
    }

    private fun setIfChanged(live: MutableLiveData<Boolean>, streaming: Boolean) {
        if (live.value != streaming) {
            live.value = streaming
        }
    }

    /**
     * Only ever turns the flag off: when no row is streaming and none is an unfinalized non-user
     * row, it calls setStreaming(false). A missing or empty list returns without changing
     * anything.
     */
    fun refreshStreamingState(conversationId: String) {
        val hasPending = synchronized(lock) {
            val messages = messagesByConversation[conversationId]
            if (messages.isNullOrEmpty()) return
            messages.any { msg ->
                msg.streaming || (!msg.finalized && msg.role != Role.USER)
            }
        }
        if (!hasPending) {
            setStreaming(conversationId, false)
        }
    }

    /**
     * Reads the last value set on the main thread, so a setStreaming still waiting in the handler
     * is not reflected; false when no flag object exists.
     */
    fun isStreaming(conversationId: String): Boolean {
        val live = synchronized(lock) {
            streamingLiveData[conversationId]
        }
        return live?.value == true
    }

    /**
     * The result is written back by position, so it relies on attachCachedFeedback returning one
     * row per stored row in the same order; no sort follows.
     */
    fun replaceFromCache(conversationId: String, cached: List<ChatMessage>) {
        synchronized(lock) {
            val target = messagesByConversation[conversationId] ?: return
            val withFeedback = ChatFeedbackUtil.attachCachedFeedback(target, cached)
            withFeedback.forEachIndexed { i, msg ->
                target[i] = msg
                indexMessage(conversationId, msg)
            }
            scheduleFlush(conversationId)
        }
    }

    /**
     * Creates the LiveData on first use with a copy of the current list, so a new observer sees
     * the present rows at once; later changes arrive through scheduleFlush.
     */
    fun observeMessages(conversationId: String): LiveData<List<ChatMessage>> {
        synchronized(lock) {
            return snapshotLiveData.getOrPut(conversationId) {
                val current = messagesByConversation[conversationId]?.toList() ?: emptyList()
                createLiveData(conversationId, current)
            }
        }
    }

    /**
     * hasObservers counts every registered observer, including inactive ones, so true here does
     * not mean one is in an active lifecycle state.
     */
    fun hasActiveObservers(conversationId: String): Boolean {
        synchronized(lock) {
            return snapshotLiveData[conversationId]?.hasObservers() == true
        }
    }

    fun observeStreaming(conversationId: String): LiveData<Boolean> {
        synchronized(lock) {
            return streamingLiveData.getOrPut(conversationId) { MutableLiveData(false) }
        }
    }

    /**
     * Applies a feedback choice to every row of the same assistant reply. It returns the
     * pre-change rows with the revision used, or null when the conversation or assistant row is
     * missing. The revision is one above both the group's highest revision and the store-wide
     * lastRevision, so a group at 4 with lastRevision 7 gets 8. The first pending change for a
     * messageId keeps its captured rows and later ones only move the revision, so the returned
     * list stays the state before the first change.
     */
    fun updateFeedbackRevision(
        conversationId: String,
        localId: String,
        feedback: UserFeedback?
    ): Pair<List<ChatMessage>, Long>? {
        synchronized(lock) {
            ConversationHistoryCache.bumpActivation(conversationId)
            val cached = messagesByConversation[conversationId] ?: return null
            val current = cached.firstOrNull { it.id == localId && it.role == Role.ASSISTANT } ?: return null

            // Messages belonging to the same assistant reply
            val groupMsgs = cached.filter { candidate ->
                ChatFeedbackUtil.isSameAssistantReply(candidate, current)
            }

            // Pending revisions are keyed by messageId, falling back to the local id
            val messageId = current.messageId?.takeIf { it.isNotBlank() } ?: current.id

            // Calculate next revision
            val currentMax = groupMsgs.maxOfOrNull { ChatFeedbackUtil.getFeedbackRevision(it) } ?: 0L
            val nextRevision = maxOf(currentMax, lastRevision) + 1L
            lastRevision = nextRevision
            // value is the lowercased feedback name, or 'none' when feedback is null; updatedAtMs
            // is wall-clock time.
            val metadata = mapOf(
                "value" to (feedback?.name?.lowercase(Locale.ROOT) ?: "none"),
                "revision" to nextRevision,
                "updatedAtMs" to System.currentTimeMillis()
            )

            // groupMsgs still holds the rows as they were, so the list captured below keeps the
            // values from before the feedback was applied.
            groupMsgs.forEach { msg ->
                val index = cached.indexOfFirst { it.id == msg.id }
                val updated = ChatFeedbackUtil.applyFeedback(msg, metadata)
                cached[index] = updated
                indexMessage(conversationId, updated)
            }

            val pendingMap = pendingRevisions.getOrPut(conversationId) { mutableMapOf() }
            // An existing entry keeps its originally captured list; only the revision is replaced.
            val lockedList = pendingMap[messageId]?.first ?: groupMsgs
            pendingMap[messageId] = lockedList to nextRevision

            scheduleFlush(conversationId)
            return lockedList to nextRevision
        }
    }

    /**
     * Rolls back a feedback change. Only rows still carrying this revision are touched, so a newer
     * change is left alone. Each row is matched to an entry of before by id, then by same
     * assistant reply. Its localUserFeedback entry and userFeedback come from that entry, and the
     * entry is dropped if before had none; the rest of the metadata stays.
     */
    fun applyFeedbackRevision(conversationId: String, before: List<ChatMessage>, revision: Long) {
        synchronized(lock) {
            val cached = messagesByConversation[conversationId] ?: return
            for (i in cached.indices) {
                val msg = cached[i]
                if (ChatFeedbackUtil.getFeedbackRevision(msg) != revision) continue
                val serverMsg = before.find { it.id == msg.id }
                    ?: before.find { ChatFeedbackUtil.isSameAssistantReply(it, msg) }
                    ?: continue
                val oldMetadata = msg.metadata.orEmpty()
                val retainedFeedback = serverMsg.metadata?.filterKeys { key -> key == "localUserFeedback" }.orEmpty()
                cached[i] = msg.copy(
                    metadata = oldMetadata - "localUserFeedback" + retainedFeedback,
                    userFeedback = serverMsg.userFeedback
                )
                indexMessage(conversationId, cached[i])
            }
            scheduleFlush(conversationId)
        }
    }

    /**
     * Removes the pending record whose revision equals this one. When no record has it, the key
     * falls back to the first row's messageId or id, and the final check still requires an equal
     * revision, so a newer record for the same reply survives. An empty before list returns at
     * once. No flush is scheduled, since no rows change.
     */
    fun clearPendingRevision(conversationId: String, before: List<ChatMessage>, revision: Long) {
        synchronized(lock) {
            val firstBefore = before.firstOrNull() ?: return
            val messageId = pendingRevisions[conversationId]?.entries?.firstOrNull { it.value.second == revision }?.key
                ?: firstBefore.messageId?.takeIf { it.isNotBlank() } ?: firstBefore.id
            val pending = pendingRevisions[conversationId]?.get(messageId)
            if (pending?.second == revision) {
                pendingRevisions[conversationId]?.remove(messageId)
                if (pendingRevisions[conversationId]?.isEmpty() == true) {
                    pendingRevisions.remove(conversationId)
                }
            }
        }
    }

    /**
     * Clears and refills the lookup maps from the list, so rows no longer present lose their
     * entries; callers use it after removals, reorders or moves.
     */
    private fun reindexConversation(conversationId: String, list: List<ChatMessage>) {
        byUniqueId[conversationId]?.clear()
        byRowId[conversationId]?.clear()
        byToolCallId[conversationId]?.clear()
        list.forEach { indexMessage(conversationId, it) }
    }

    /**
     * Finds the list position the incoming row should merge into. It tries, in order, the uniqueId
     * or clientId index, an equal mergeKey, the toolCallId index for TOOL rows, an equal
     * messageId, then the user-text rules. Each of the first four steps also requires
     * ToolCallMatcher.matches. Returns -1 when nothing matches.
     */
    private fun findMatchIndex(conversationId: String, incoming: ChatMessage, target: List<ChatMessage>): Int {
        val primaryKey = incoming.uniqueId ?: incoming.clientId
        val cachedByUnique = byUniqueId[conversationId]?.get(primaryKey)
        val cachedIndex = indexOfCached(target, cachedByUnique, incoming)
        if (cachedIndex >= 0) return cachedIndex

        val mergeKey = incoming.mergeKey
        val mergeIndex = indexOfMatching(target, incoming) { it.mergeKey == mergeKey }
        if (mergeIndex >= 0) return mergeIndex

        if (incoming.role == Role.TOOL && !incoming.toolCallId.isNullOrBlank()) {
            val cachedByToolCall = byToolCallId[conversationId]?.get(incoming.toolCallId)
            val toolCallIndex = indexOfCached(target, cachedByToolCall, incoming)
            if (toolCallIndex >= 0) return toolCallIndex
        }

        val messageIdStr = incoming.messageId
        if (!messageIdStr.isNullOrBlank()) {
            val messageIdIndex = indexOfMatching(target, incoming) { it.messageId == messageIdStr }
            if (messageIdIndex >= 0) return messageIdIndex
        }

        // A SENDING row never matches by text. A row with a messageId claims a non-SENDING local
        // user row without messageId and with the same text. A row with neither messageId nor
        // serverId claims a user row that has a messageId and the same text.
        if (incoming.role == Role.USER && incoming.content.isNotBlank()) {
            if (incoming.status == Status.SENDING) return -1
            val msgId = incoming.messageId
            if (!msgId.isNullOrBlank()) {
                val contentIdx = target.indexOfFirst {
                    it.role == Role.USER &&
                    it.status != Status.SENDING &&
                    it.messageId.isNullOrBlank() &&
                    it.content == incoming.content
                }
                if (contentIdx >= 0) return contentIdx
            }

            if (incoming.messageId.isNullOrBlank() && incoming.serverId.isNullOrBlank()) {
                return target.indexOfFirst { existing ->
                    existing.role == Role.USER &&
                    !existing.messageId.isNullOrBlank() &&
                    existing.content == incoming.content
                }
            }
        }
        return -1
    }

    /**
     * Used for user rows in moveConversation. Any shared non-blank id field counts, so a row
     * matches when, for example, the existing row's uniqueId equals the incoming row's clientId;
     * the local id is compared without a blank check.
     */
    private fun isSameMessage(existing: ChatMessage, incoming: ChatMessage): Boolean {
        if (existing.role != Role.USER) return false

        val uniqueIds = listOf(incoming.uniqueId, incoming.clientId)
            .mapNotNull { it?.takeIf(String::isNotBlank) }

        return existing.id == incoming.id ||
                existing.uniqueId?.takeIf { it.isNotBlank() } in uniqueIds ||
                existing.clientId?.takeIf { it.isNotBlank() } in uniqueIds ||
                (!incoming.rowId.isNullOrBlank() && incoming.rowId == existing.rowId) ||
                (!incoming.serverId.isNullOrBlank() && incoming.serverId == existing.serverId) ||
                (!incoming.messageId.isNullOrBlank() && incoming.messageId == existing.messageId)
    }

    /**
     * Either the metadata flag finalizePendingMessages sets or the id prefix on a TOOL row marks a
     * placeholder.
     */
    private fun isPlaceholder(msg: ChatMessage): Boolean {
        return msg.metadata?.get("is_placeholder") == true ||
            (msg.role == Role.TOOL && msg.id.startsWith("placeholder-"))
    }

    /**
     * Each key overwrites whatever row held it before, so with duplicate keys the last indexed row
     * wins; rows without a key are not indexed.
     */
    private fun indexMessage(conversationId: String, msg: ChatMessage) {
        val uniqueKey = msg.uniqueId ?: msg.clientId
        if (uniqueKey != null) {
            byUniqueId.getOrPut(conversationId) { mutableMapOf() }[uniqueKey] = msg
        }
        if (msg.rowId != null) {
            byRowId.getOrPut(conversationId) { mutableMapOf() }[msg.rowId!!] = msg
        }
        if (msg.toolCallId != null) {
            byToolCallId.getOrPut(conversationId) { mutableMapOf() }[msg.toolCallId!!] = msg
        }
    }

    private fun removeFromIndexes(conversationId: String, message: ChatMessage) {
        removeIndexEntry(byUniqueId[conversationId], message.uniqueId ?: message.clientId, message.id)
        removeIndexEntry(byRowId[conversationId], message.rowId, message.id)
        removeIndexEntry(byToolCallId[conversationId], message.toolCallId, message.id)
    }

    // Removes the index entry only when it still points at the message with the given id
    private fun removeIndexEntry(map: MutableMap<String, ChatMessage>?, key: String?, id: String) {
        // Keeps a different row that already claimed the same key from being unindexed.
        if (key != null && map?.get(key)?.id == id) {
            map?.remove(key)
        }
    }

    /**
     * The index holds a copy, so the live position is found by id; an entry whose id is gone gives
     * -1 and the caller moves on to the next rule.
     */
    private fun indexOfCached(target: List<ChatMessage>, cached: ChatMessage?, incoming: ChatMessage): Int {
        return if (cached != null && ToolCallMatcher.matches(cached, incoming)) {
            target.indexOfFirst { it.id == cached.id }
        } else {
            -1
        }
    }

    /**
     * Linear scan for the first row that passes both the given key test and
     * ToolCallMatcher.matches.
     */
    private fun indexOfMatching(
        target: List<ChatMessage>,
        incoming: ChatMessage,
        extra: (ChatMessage) -> Boolean
    ): Int {
        return target.indexOfFirst { existing ->
            extra(existing) && ToolCallMatcher.matches(existing, incoming)
        }
    }

    private fun isUnfinished(msg: ChatMessage): Boolean = ChatMessageFilter.isUnsynced(msg)

    /**
     * Caller must hold the lock. The first call posts a drain FLUSH_DELAY_MS later; calls made
     * before it runs only add ids, so a burst of writes becomes one publish per conversation.
     */
    private fun scheduleFlush(conversationId: String) {
        pendingFlush.add(conversationId)
        if (!flushScheduled) {
            flushScheduled = true
            mainHandler.postDelayed({ drainPendingSnapshots() }, FLUSH_DELAY_MS)
        }
    }

    /**
     * Calls ConversationRepository.trimRecentConversations once no observer is registered.
     * onInactive also fires when observers merely stop being active, and the hasObservers check
     * skips those cases.
     */
    private class ConversationLiveData(
        val conversationId: String,
        initialValue: List<ChatMessage>
    ) : MutableLiveData<List<ChatMessage>>(initialValue) {
        override fun onInactive() {
            super.onInactive()
            if (!hasObservers()) {
                ConversationRepository.trimRecentConversations()
            }
        }
    }

    /**
     * Sorts in place with a stable sort, so rows with equal orderKey and ts keep their previous
     * relative order.
     */
    private fun sortMessages(list: MutableList<ChatMessage>) {
        list.sortWith(compareBy<ChatMessage> { it.orderKey }.thenBy { it.ts })
    }

    /**
     * Returns the indexed copy, which matches the list row as long as each write re-indexes after
     * replacing it.
     */
    fun findByUniqueId(conversationId: String, uniqueId: String): ChatMessage? {
        synchronized(lock) {
            return byUniqueId[conversationId]?.get(uniqueId)
        }
    }

    fun findByRowId(conversationId: String, rowId: String): ChatMessage? {
        synchronized(lock) {
            return byRowId[conversationId]?.get(rowId)
        }
    }

    fun findByToolCallId(conversationId: String, toolCallId: String): ChatMessage? {
        synchronized(lock) {
            return byToolCallId[conversationId]?.get(toolCallId)
        }
    }

    /**
     * Rows that fail this test are replaced outright on a match rather than merged.
     */
    private fun isNonUserRow(msg: ChatMessage): Boolean =
        msg.role != Role.USER && !msg.isOfficialVideoOutcomeRow

    /**
     * Pruning test for a user row on initial load: an equal uniqueId or clientId, or an equal
     * non-blank messageId, counts. Otherwise a non-SENDING row with no messageId and no serverId
     * counts when its non-blank text equals a history user text, so a local SENDING 'hi' stays
     * even when history has 'hi'.
     */
    private fun shouldPrune(
        local: ChatMessage,
        historyUniqueIds: Set<String>,
        historyMessageIds: Set<String>,
        historyUserContents: Set<String>
    ): Boolean {
        val uniqueKey = local.uniqueId ?: local.clientId
        if (uniqueKey != null && uniqueKey in historyUniqueIds) return true
        val messageId = local.messageId
        if (!messageId.isNullOrBlank() && messageId in historyMessageIds) return true
        if (local.status == Status.SENDING) return false
        return local.messageId.isNullOrBlank() &&
            local.serverId.isNullOrBlank() &&
            local.content.isNotBlank() &&
            local.content in historyUserContents
    }

    /**
     * Content-driven merge step for assistant messages.
     * When the content extends the joined content segments, the remainder is
     * appended to the last content segment.
     */
    private fun mergeAssistantContent(message: ChatMessage): ChatMessage {
        if (message.role != Role.ASSISTANT) return message
        val contentSegs = message.displaySegments.filter { it.kind == "content" }
        if (contentSegs.isEmpty()) return message

        val content = message.content
        val joined = contentSegs.joinToString("") { it.text }

        // Nothing to do when the segments already spell out the content, or the content no longer
        // starts with them. Example: segments 'Hel' and 'lo' with content 'Hello world' give
        // joined 'Hello' and leftover ' world', and the last segment becomes 'lo world'.
        if (joined == content || !content.startsWith(joined)) return message

        val lastSeg = contentSegs.last()
        val leftover = content.removePrefix(joined)
        val mappedSegs = message.displaySegments.map { seg ->
            if (seg.id == lastSeg.id) {
                seg.copy(text = seg.text + leftover)
            } else {
                seg
            }
        }
        return message.copy(displaySegments = mappedSegs)
    }

    /**
     * Combines a stored row with a newer version of it. Identifier fields keep the stored value
     * unless it is blank. Content, reasoning and status come from the incoming row only when it is
     * more complete, finalized or not SENDING. Attachments, metadata and refCards keep the stored
     * value whole when it is non-null. The result goes through mergeAssistantContent, then
     * ChatFeedbackUtil.mergeFeedback.
     */
    private fun mergeMessage(existing: ChatMessage, incoming: ChatMessage): ChatMessage {
        val rowId = firstNonBlank(existing.rowId, incoming.rowId)
        val uniqueId = firstNonBlank(existing.uniqueId, incoming.uniqueId)
        val iterationId = firstNonBlank(existing.iterationId, incoming.iterationId)
        val messageId = firstNonBlank(existing.messageId, incoming.messageId)
        val requestId = firstNonBlank(existing.requestId, incoming.requestId)
        val agentId = firstNonBlank(existing.agentId, incoming.agentId)
        val serverId = firstNonBlank(existing.serverId, incoming.serverId)
        val missingRowId = incoming.rowId.isNullOrBlank()
        // An unsynced stored row keeps its own finalized flag while the incoming row has no rowId;
        // otherwise either side being finalized wins.
        val finalized = when {
            isUnfinished(existing) && missingRowId -> existing.finalized
            existing.finalized || incoming.finalized -> true
            else -> false
        }
        val content = when {
            incoming.content.isEmpty() -> existing.content
            ChatMessageFilter.isIncomingMoreComplete(existing, incoming) -> incoming.content
            else -> existing.content
        }
        val status = if (incoming.status != null && incoming.status != Status.SENDING) {
            incoming.status
        } else {
            existing.status
        }
        val userFeedback = incoming.userFeedback ?: existing.userFeedback
        val source = incoming.source ?: existing.source
        val mergedDisplaySegments = mergeSegments(existing.displaySegments, incoming.displaySegments)
        // Null incoming reasoning keeps the stored text; a finalized side wins, incoming first;
        // otherwise the longer text wins, incoming on a tie.
        val mergedReasoning = when {
            incoming.resolvedReasoning == null -> existing.resolvedReasoning
            incoming.finalized -> incoming.resolvedReasoning
            existing.finalized -> existing.resolvedReasoning
            else -> if (incoming.resolvedReasoning.orEmpty().length >= existing.resolvedReasoning.orEmpty().length) {
                incoming.resolvedReasoning
            } else {
                existing.resolvedReasoning
            }
        }
        // A finalized result is never marked streaming.
        val streamingFlag = !finalized && (existing.streaming || incoming.streaming)
        val mergedAttachments = existing.attachments ?: incoming.attachments
        val mergedMetadata = existing.metadata ?: incoming.metadata
        val mergedExt = WorkflowRunMerger.mergeWorkflowRun(existing.ext, incoming.ext)
        val mergedRefCards = existing.refCards ?: incoming.refCards
        val mergedToolProgress = WorkflowRunMerger.mergeToolProgress(existing.toolProgress, incoming.toolProgress)

        val mergedToolCalls = ToolCallMatcher.mergeToolCalls(existing, incoming)

        val merged = existing.copy(
            requestId = requestId,
            uniqueId = uniqueId,
            iterationId = iterationId,
            clientId = firstNonBlank(existing.clientId, incoming.clientId),
            messageId = messageId,
            serverId = serverId,
            chunkId = firstNonBlank(existing.chunkId, incoming.chunkId),
            parentMessageId = firstNonBlank(existing.parentMessageId, incoming.parentMessageId),
            turnId = firstNonBlank(existing.turnId, incoming.turnId),
            traceId = firstNonBlank(existing.traceId, incoming.traceId),
            content = content,
            finalized = finalized,
            status = status,
            timeCost = existing.timeCost ?: incoming.timeCost,
            toolCalls = mergedToolCalls,
            toolCallId = firstNonBlank(existing.toolCallId, incoming.toolCallId),
            toolName = firstNonBlank(existing.toolName, incoming.toolName),
            toolProgress = mergedToolProgress,
            metadata = mergedMetadata,
            userFeedback = userFeedback,
            streaming = streamingFlag,
            agentId = agentId,
            attachments = mergedAttachments,
            rowId = rowId,
            ext = mergedExt,
            refCards = mergedRefCards,
            source = source,
            reasoning = mergedReasoning,
            displaySegments = mergedDisplaySegments
        )
        // Re-apply content-driven segment ordering before merging feedback
        return ChatFeedbackUtil.mergeFeedback(existing, incoming, mergeAssistantContent(merged))
    }

    /**
     * Unions segments by id, keeping the longest text for each id, then orders them by order.
     * maxBy returns the first of equal lengths and existing comes first in combined, so on a tie
     * the stored segment wins: stored 'abc' and incoming 'abd' keep 'abc'.
     */
    private fun mergeSegments(
        existing: List<MessageDisplaySegmentModel>,
        incoming: List<MessageDisplaySegmentModel>
    ): List<MessageDisplaySegmentModel> {
        val combined = existing + incoming
        return combined
            .groupBy { it.id }
            .mapValues { (_, entries) -> entries.maxBy { it.text.length } }
            .values
            .sortedBy { it.order }
    }

    /**
     * A blank or null stored value yields the incoming one, even if that is blank or null too.
     */
    private fun firstNonBlank(existing: String?, incoming: String?): String? {
        return existing?.takeIf { it.isNotBlank() } ?: incoming
    }

    /**
     * Runs before matching in upsertMessage to give the incoming row display segments. It merges
     * in the segments of the row it matches. It adds a content segment for assistant text when
     * none exists and the stored row had no text, and a tools segment for tool call ids no segment
     * claims yet. A TOOL row with no match gets a tools segment for its own toolCallId unless it
     * is marked cancelled.
     */
    private fun prepareIncoming(message: ChatMessage, cachedMessages: List<ChatMessage>): ChatMessage {
        val index = findMatchIndex(message.conversationId, message, cachedMessages)
        val existing = cachedMessages.getOrNull(index)
        // Cached segments are merged with the incoming ones
        var next = message.copy(
            displaySegments = mergeSegments(existing?.displaySegments ?: emptyList(), message.displaySegments)
        )
        // The content segment is built only when the row or its match is streaming, or some cached
        // row already has segments.
        if (message.role == Role.ASSISTANT &&
            message.content.isNotEmpty() &&
            existing?.content.orEmpty().isEmpty() &&
            next.displaySegments.none { it.kind == "content" } &&
            (message.streaming || existing?.streaming == true || cachedMessages.any { candidate -> candidate.displaySegments.isNotEmpty() })
        ) {
            next = next.appendSegment("content", message.content, cachedMessages = cachedMessages)
        }
        val claimedIds = next.displaySegments.flatMap { it.toolCallIds }.toSet()
        val newToolCallIds = message.toolCalls.orEmpty()
            .map { it.id }
            .filterNot { it in claimedIds }
        if (newToolCallIds.isNotEmpty()) {
            next = next.appendSegment("tools", toolCallIds = newToolCallIds, cachedMessages = cachedMessages)
        }
        // listOfNotNull gives an empty id list when the TOOL row has no toolCallId, but the
        // segment is still added.
        if (message.role == Role.TOOL && existing == null && message.metadata?.get("is_cancelled") != true) {
            next = next.appendSegment("tools", toolCallIds = listOfNotNull(message.toolCallId), cachedMessages = cachedMessages)
        }
        return next
    }

    /**
     * Adds text to the newest segment when it has the same kind, or appends a new segment; tools
     * always get a new entry. A new segment's id is the row id plus its index. Its order is one
     * above the largest of all segment orders and cached row keys, or the row's own ts when the
     * cache is empty: segment orders up to 3.0 with a largest cached orderKey of 12.0 give 13.0.
     */
    private fun ChatMessage.appendSegment(
        kind: String,
        text: String = "",
        toolCallIds: List<String> = emptyList(),
        cachedMessages: List<ChatMessage>
    ): ChatMessage {
        val cachedMaxOrder = cachedMessages.flatMap { it.displaySegments }.maxOfOrNull { it.order } ?: 0.0
        val maxOrder = maxOf(cachedMaxOrder, displaySegments.maxOfOrNull { it.order } ?: 0.0)
        val segments = displaySegments.toMutableList()
        val lastSegment = segments.lastOrNull()
        // Extend the last segment when it has the same kind and is the newest one
        if (kind != "tools" && lastSegment != null && lastSegment.kind == kind && lastSegment.order == maxOrder) {
            segments[segments.lastIndex] = lastSegment.copy(text = lastSegment.text + text)
        } else {
            val maxRef = cachedMessages.maxOfOrNull { it.orderKey ?: it.ts.toDouble() } ?: this.ts.toDouble()
            segments.add(
                MessageDisplaySegmentModel(
                    id = "$id:${segments.size}",
                    kind = kind,
                    order = maxOf(maxOrder, maxRef) + 1,
                    text = text,
                    toolCallIds = toolCallIds
                )
            )
        }
        return copy(displaySegments = segments)
    }
}
