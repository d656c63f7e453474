/*
 * Pulls paged chat history for one conversation through a MessageTransport, turns the JSON payload
 * into display messages, and merges them into MessageStore on the main thread, optionally
 * scheduling a cache write. initialize must run first, because it sets the transport, the local
 * source and the coroutine scope. Without a scope, loadHistory launches no work. A version number
 * is captured when a load starts: the conversation's count plus a global "*" count. It is compared
 * again before merging, so bump or reset calls made in between discard results still in flight.
 * When the transport supports request states, per-conversation pending and completed request-id
 * sets decide which states reach the transport and which unfinished messages are held back.
 */
package com.galnetra.work.sdk.aichat.history

import com.galnetra.work.sdk.aichat.local.AIChatLocalDataSource
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Status
import com.galnetra.work.sdk.aichat.remote.MessageTransport
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import com.galnetra.work.sdk.aichat.store.SessionStatusStore
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ChatFeedbackUtil
import unnamed.ChatMessageEntityMapper
import unnamed.ChatRequestStates
import unnamed.DplLogger
import unnamed.MessageNormalizer
import unnamed.MessageStore
import unnamed.RequestState
import unnamed.TransportCommandResponse

/**
 * HistoryMessageManager：仅负责 pull 链路。
 *
 * 支持按会话维度并发加载：
 * - 每个 loadHistory 调用携带自己的 callback，互不阻塞。
 * - 会话 A 的远程分页与会话 B 的远程分页可以同时进行。
 */
object HistoryMessageManager {
    private const val TAG = "HistoryMessageManager"

    private lateinit var transport: MessageTransport
    /**
     * Optional per-conversation override; when it is unset or returns null, the transport passed
     * to initialize is used.
     */
    private var transportResolver: ((String) -> MessageTransport?)? = null
    private lateinit var local: AIChatLocalDataSource
    /**
     * Null before initialize and after reset; every launch goes through scope?, so loads then do
     * nothing and no callback fires.
     */
    private var scope: CoroutineScope? = null
    /**
     * Keyed by conversation id plus the global key "*"; read and written only under lock, since
     * loads start on the caller's thread and are checked again on Main.
     */
    private val requestCounts: MutableMap<String, Int> = mutableMapOf()
    /**
     * These two sets are used only inside applyMessagesWithStates, which runs on Main, and they
     * carry state from one page of a conversation to the next.
     */
    private val pendingRequestIds: MutableMap<String, MutableSet<String>> = mutableMapOf()
    private val completedRequestIds: MutableMap<String, MutableSet<String>> = mutableMapOf()
    private val lock = Any()

    fun setTransportResolver(resolver: ((String) -> MessageTransport?)?) {
        transportResolver = resolver
    }

    fun initialize(
        messageTransport: MessageTransport,
        localDataSource: AIChatLocalDataSource
    ) {
        transport = messageTransport
        local = localDataSource
        // SupervisorJob keeps one failed load from cancelling loads of other conversations;
        // fetching runs on Dispatchers.Default.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }

    /**
     * 拉取历史消息。发起时记录该会话的请求计数；
     * 如果请求飞行过程中该会话的计数被 bump（或 reset），
     * 本轮结果会在落库前检测到计数变化并被丢弃，从而保证不会出现"旧数据覆盖新数据"。
     */
    fun loadHistory(
        conversationId: String,
        offset: Int,
        limit: Int,
        persistToRoom: Boolean = true,
        callback: LoadHistoryCallback? = null
    ) {
        // A blank id reports success with 0 and a null hasMore, posted to Main through the scope.
        if (conversationId.isBlank()) {
            scope?.launch(Dispatchers.Main) { callback?.onSuccess(0, null) }
            return
        }
        // Offset 0 is a fresh first page; any other offset loads older messages to prepend.
        val mode = if (offset == 0) HistoryMergeMode.INITIAL else HistoryMergeMode.PREPEND
        // Captured before launch so the Main block can tell whether a bump happened while the
        // fetch was running.
        val requestVersion = pendingRequestCount(conversationId)
        val cacheContext = ConversationHistoryCache.createContext(conversationId)
        // The lease is released on every path: at once when no job starts, otherwise on job
        // completion, including cancellation.
        val lease = ConversationHistoryCache.acquireLease(conversationId)
        val pageTransport = resolveTransport(conversationId)
        val supportsStates = pageTransport.supportsMessageListRequestState()
        // Only first-page loads on state-capable transports are bracketed by
        // beginHistoryList/endHistoryList; each exit path below calls endHistoryList when admit is
        // true.
        val admit = mode == HistoryMergeMode.INITIAL && supportsStates

        if (admit) {
            pageTransport.beginHistoryList(conversationId)
        }
        val job = scope?.launch {
            try {
                val page = fetchPage(conversationId, offset, limit, mode, pageTransport)
                // A failed local read does not fail the load; the remote page is shown without
                // cached feedback attached.
                val cachedMessages = try {
                    local.loadCachedMessages(conversationId, cacheContext.storageKey)
                        .map { ChatMessageEntityMapper.toChatMessage(it) }
                } catch (error: Exception) {
                    DplLogger.logDebug(TAG, "本地消息反馈读取失败，继续展示远程历史: cid=$conversationId\n${error.stackTraceToString()}")
                    emptyList()
                }
                val rawMessages = ChatFeedbackUtil.attachCachedFeedback(page.messages, cachedMessages)
                val states = page.requestStates
                // The state-based merge is used only when states exist and
                // ChatRequestStates.hasAllRequestStates accepts them for this page; otherwise the
                // plain merge is used and the mismatching ids are logged.
                val statesCoverPage = states != null &&
                    ChatRequestStates.hasAllRequestStates(rawMessages, states)
                val useSplit = supportsStates && statesCoverPage
                if (supportsStates &&
                    states != null &&
                    !statesCoverPage) {
                    DplLogger.logDebug(
                        TAG,
                        "requestStates cover miss cid=$conversationId pageRids=${rawMessages.mapNotNull { it.requestId }.toSet()} stateRids=${states.map { it.requestId }}"
                    )
                }

                withContext(Dispatchers.Main) {
                    // 计数或缓存上下文已变化时丢弃本轮结果
                    val isLatest = requestVersion == pendingRequestCount(conversationId) && cacheContext.isLatest
                    if (isLatest) {
                        val count = if (useSplit) {
                            applyMessagesWithStates(
                                conversationId,
                                rawMessages,
                                requireNotNull(states),
                                mode,
                                pageTransport
                            )
                        } else {
                            applyMessages(conversationId, rawMessages, mode, admit)
                        }
                        // Observers are notified after either merge path.
                        MessageStore.notifyMessagesChanged(conversationId)
                        // persistToRoom=false 时只把消息写到 MessageStore（UI 可见），跳过 Room 回写。
                        if (persistToRoom) {
                            ConversationRepository.scheduleCacheWrite(conversationId)
                        }
                        if (admit) {
                            pageTransport.endHistoryList(conversationId)
                        }
                        callback?.onSuccess(count, page.hasMore)
                    } else {
                        if (admit) {
                            pageTransport.endHistoryList(conversationId)
                        }
                        // A stale page is reported as a success with zero messages and a null
                        // hasMore, not as an error.
                        callback?.onSuccess(0, null)
                    }
                }
            } catch (e: Exception) {
                // NonCancellable lets endHistoryList and onError still run when the exception is
                // the cancellation caused by reset.
                withContext(NonCancellable + Dispatchers.Main) {
                    if (admit) {
                        pageTransport.endHistoryList(conversationId)
                    }
                    callback?.onError(e)
                }
            }
        }
        // A null job means no scope, so the lease and the history-list bracket are closed here
        // instead.
        if (job == null) {
            ConversationHistoryCache.releaseLease(lease)
            if (admit) {
                pageTransport.endHistoryList(conversationId)
            }
        } else {
            job.invokeOnCompletion {
                ConversationHistoryCache.releaseLease(lease)
            }
        }
    }

    /**
     * bump 单个会话的请求计数，使该会话飞行中的 loadHistory 结果被丢弃。
     */
    fun bumpRequestCount(conversationId: String) {
        synchronized(lock) {
            requestCounts[conversationId] = (requestCounts[conversationId] ?: 0) + 1
        }
    }

    /**
     * bump 所有会话的请求计数，使飞行中的 loadHistory 结果全部被丢弃。
     */
    fun bumpAllRequestCounts() {
        synchronized(lock) {
            // Only conversations that already have a count are raised here; the "*" bump below
            // covers the rest.
            for (convId in requestCounts.keys.toList()) {
                requestCounts[convId] = (requestCounts[convId] ?: 0) + 1
            }
            // 同步 bump 全局键 "*"：它计入每个会话的计数，覆盖尚无任何计数记录的会话
            requestCounts["*"] =
                (requestCounts["*"] ?: 0) + 1
        }
    }

    private fun pendingRequestCount(conversationId: String): Int {
        return synchronized(lock) {
            (requestCounts[conversationId] ?: 0) + (requestCounts["*"] ?: 0)
        }
    }

    fun reset() {
        // Bumping before cancelling means a load that still reaches its Main block sees a changed
        // version and drops its result.
        bumpAllRequestCounts()
        scope?.cancel()
        scope = null
    }

    private fun applyMessages(
        conversationId: String,
        rawMessages: List<ChatMessage>,
        mode: HistoryMergeMode,
        finalizeAfterMerge: Boolean
    ): Int {
        // An empty page merges nothing and returns 0, but an admitted first-page load still
        // finalizes pending messages.
        if (rawMessages.isEmpty()) {
            if (finalizeAfterMerge) {
                MessageStore.finalizePendingMessages(conversationId)
            }
            return 0
        }
        // Checked before merging; this path only switches streaming on and never turns it off.
        val transferStreaming = rawMessages.any { it.streaming }
        MessageStore.mergeHistory(conversationId, rawMessages, mode)
        if (transferStreaming) {
            MessageStore.setStreaming(conversationId, true)
        }
        if (finalizeAfterMerge) {
            MessageStore.finalizePendingMessages(conversationId)
        }
        return rawMessages.size
    }

    private fun applyMessagesWithStates(
        conversationId: String,
        rawMessages: List<ChatMessage>,
        states: List<RequestState>,
        mode: HistoryMergeMode,
        pageTransport: MessageTransport
    ): Int {
        val pendingSet = pendingRequestIds.getOrPut(conversationId) { mutableSetOf() }
        val completedSet = completedRequestIds.getOrPut(conversationId) { mutableSetOf() }
        // A fresh first page drops the request history kept from earlier pages.
        if (mode == HistoryMergeMode.INITIAL) {
            pendingSet.clear()
            completedSet.clear()
        }

        // Only ids not yet seen as pending or completed reach the transport. A pending id is passed
        // again once it shows up completed.
        val newStates = states.filter {
            // Example: with completedSet {a} and pendingSet {b}, the states a done, b pending, c
            // pending and d done keep only c and d.
            it.requestId !in completedSet && !(it.requestId in pendingSet && !it.completed)
        }
        // 把新出现的 state 透传给 transport。
        pageTransport.applyHistoryRequestStates(newStates)

        val newPendingIds = newStates.filterNot { it.completed }
            .map { it.requestId }
            .toSet()
        val newCompletedIds = newStates.filter { it.completed }
            .map { it.requestId }
            .toSet()

        // Order matters: new pending ids are added first, then the newly completed ids are moved
        // out of pending and into completed. In the example this gives pendingSet {b, c} and
        // completedSet {a, d}.
        pendingSet += newPendingIds
        pendingSet -= newCompletedIds
        completedSet += newCompletedIds

        // Filtering uses all states of the page and the updated pendingSet, not only the new
        // states.
        val filteredMessages = ChatRequestStates.filterIncompleteMessages(rawMessages, states, pendingSet)

        MessageStore.updatePendingRequests(conversationId, newPendingIds)

        // A merge still runs with no messages when completed ids must be passed to MessageStore.
        if (filteredMessages.isNotEmpty() || newCompletedIds.isNotEmpty()) {
            MessageStore.mergeHistory(conversationId, filteredMessages, mode, newCompletedIds, newPendingIds)
        }

        // 存在未完成 request 时保持 streaming；只剩已完成 request 时，
        // 仅当 MessageStore 中没有仍在 streaming/sending 的相关消息才关闭 streaming。
        if (pendingSet.isNotEmpty()) {
            MessageStore.setStreaming(conversationId, true)
        } else if (completedSet.isNotEmpty() &&
            !hasPendingStreamingMessages(conversationId, completedSet)) {
            MessageStore.setStreaming(conversationId, false)
        }

        // 对新出现的未完成 request 立即触发一次拉取。
        if (newPendingIds.isNotEmpty()) {
            pageTransport.firePendingPullNow(newPendingIds)
        }

        // Returns the number of messages left after filtering, not the raw page size.
        return filteredMessages.size
    }

    private fun resolveTransport(conversationId: String): MessageTransport {
        return transportResolver?.invoke(conversationId)
            ?: transport
    }

    private suspend fun fetchPage(
        conversationId: String,
        offset: Int,
        limit: Int,
        mode: HistoryMergeMode,
        fixedTransport: MessageTransport
    ): HistoryFirstPageAssembler.Result {
        // Page index comes from the offset: offset 40 with limit 20 is page 2. A limit of 0 throws
        // ArithmeticException, which reaches onError.
        val targetPage = offset / limit
        var page = fetchMappedPage(conversationId, targetPage, limit, fixedTransport)
        // Only a first page at offset 0 goes through alignToQuery; prepend loads return the single
        // page.
        if (mode != HistoryMergeMode.INITIAL || offset != 0) {
            return page
        }
        // Page 0 is already fetched, so older pages start at 1; each loadOlder call moves on one
        // page, and an empty page ends it with null.
        var nextPage = 1
        val aligned = HistoryFirstPageAssembler.alignToQuery(
            firstPage = page.messages,
            firstHasMore = page.hasMore,
            firstRequestStates = page.requestStates,
            loadOlder = {
                val older = fetchMappedPage(conversationId, nextPage, limit, fixedTransport)
                nextPage += 1
                if (older.messages.isEmpty()) {
                    null
                } else {
                    HistoryFirstPageAssembler.OlderPage(
                        messages = older.messages,
                        hasMore = older.hasMore,
                        requestStates = older.requestStates
                    )
                }
            }
        )
        page = aligned
        return page
    }

    private suspend fun fetchMappedPage(
        conversationId: String,
        page: Int,
        limit: Int,
        fixedTransport: MessageTransport
    ): HistoryFirstPageAssembler.Result {
        // getOrThrow turns a transport failure into an exception, which loadHistory hands to
        // onError.
        val response = fixedTransport.getMessageList(conversationId, page, limit).getOrThrow()
        return assembleFirstPage(conversationId, response)
    }

    fun assembleFirstPage(
        conversationId: String,
        response: TransportCommandResponse
    ): HistoryFirstPageAssembler.Result {
        val payload = response.data
        val result = payload?.result
        val array = extractMessageArray(result)
        // hasMore is false unless the payload says true, as a boolean or as a string.
        val hasMore = extractHasMore(result) == true
        val stateList = ChatRequestStates.parseRequestStates(result)
        // Request states are still returned when the page has no messages.
        if (array.isNullOrEmpty()) {
            return HistoryFirstPageAssembler.Result(emptyList(), hasMore, stateList)
        }
        val expanded = mutableListOf<ChatMessage>()
        for (i in 0 until array.size) {
            // Null entries are skipped, and a message that fails to parse is dropped without
            // failing the page.
            val json = array.getJSONObject(i) ?: continue
            try {
                if (!json.containsKey("conversationId")) {
                    // Writes into the response's own JSON object before parsing.
                    json["conversationId"] = conversationId
                }
                val message = MessageNormalizer.parseChatMessage(json)
                val chain = MessageNormalizer.expandSystemStatus(message)
                // A chain from expandSystemStatus replaces the single message.
                if (chain != null) expanded.addAll(chain) else expanded.add(message)
            } catch (_: Exception) {
            }
        }
        // 复用标准显示预处理，过滤 transient 消息，并把结果标记为历史消息。
        val displayMessages = MessageNormalizer.prepareForDisplay(expanded)
            .filterNot { it.isTransient }
            .map { it.copy(isHistory = true) }
        return HistoryFirstPageAssembler.Result(displayMessages, hasMore, stateList)
    }

    /**
     * 判断 conversationId 下是否仍存在正在流式 / 发送中的消息。
     * 以下信号任一命中即视为仍在进行（宽进）：
     * 1. SessionStatusStore.isOptimistic；
     * 2. SessionStatusStore.isStreamingRecently；
     * 3. MessageStore.isStreaming=true 且存在 streaming 或 SENDING 的消息，
     *    其 requestId 为空，或不在已完成集合中。
     */
    private fun hasPendingStreamingMessages(conversationId: String, complete: Set<String>): Boolean {
        // Either session signal counts as still active at once, even without checking the
        // messages.
        val optimistic = SessionStatusStore.isOptimistic(conversationId) ||
                SessionStatusStore.isStreamingRecently(conversationId)
        if (optimistic) return true
        if (!MessageStore.isStreaming(conversationId)) return false
        val current = MessageStore.getMessages(conversationId)
        if (current.isEmpty()) return false
        return current.any { message ->
            val active = message.streaming || message.status == Status.SENDING
            if (!active) return@any false
            val requestId = message.requestId
            // A blank requestId cannot be matched to a completed request, so such a message counts
            // as still active.
            requestId.isNullOrBlank() || requestId !in complete
        }
    }

    private fun extractMessageArray(result: Any?): JSONArray? {
        if (result is JSONObject) {
            // Keys are tried in order: "data", then "messages", then "list".
            return result.getJSONArray("data") ?: result.getJSONArray("messages") ?: result.getJSONArray("list")
        }
        if (result is JSONArray) {
            return result
        }
        // A string result is parsed as JSON; a parse failure gives null, which becomes an empty
        // page.
        if (result is String) {
            return try {
                when (val parsed = JSON.parse(result)) {
                    is JSONArray -> parsed
                    is JSONObject -> parsed.getJSONArray("data") ?: parsed.getJSONArray("messages") ?: parsed.getJSONArray("list")
                    else -> null
                }
            } catch (_: Exception) { null }
        }
        return null
    }

    private fun extractHasMore(result: Any?): Boolean? {
        // Only an object or a JSON-object string can carry hasMore; arrays and other types give
        // null.
        val json = when (result) {
            is JSONObject -> result
            is String -> try { JSON.parseObject(result) } catch (_: Exception) { null }
            else -> null
        }
        if (json == null) return null
        val value = json["hasMore"] ?: return null
        if (value is Boolean) return value
        // Strings are compared with "true" ignoring case; values of any other type give null.
        if (value is String) return value.equals("true", ignoreCase = true)
        return null
    }
}
