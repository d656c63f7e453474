/*
 * Turns websocket frames for one link type into updates of the local chat stores and into response
 * telemetry. Frames come in through enqueueRawFrame or enqueueFrame and are posted to one
 * background HandlerThread, so they run one at a time in posting order. Each frame then reaches
 * dispatch, which hands it to the two optional listeners and routes it by type and method to a
 * handle* method. Row start, delta and finalize events feed ChatRowProcessor, while finished,
 * turn, session and error events close streaming messages and clear the streaming flags. A
 * ChatTrackSession opened by beginChatTrack collects ids and once-only flags per request, so
 * first-frame and terminal reports are guarded against repeats. rowContexts carries each assistant
 * row's ids from its start to its finalize, where the receive-content report is built.
 */
package unnamed

import android.os.Handler
import android.os.HandlerThread
import com.galnetra.work.sdk.aichat.model.ChatMessage
import com.galnetra.work.sdk.aichat.model.Role
import com.galnetra.work.sdk.aichat.model.RowDeltaPayload
import com.galnetra.work.sdk.aichat.model.RowFinalizePayload
import com.galnetra.work.sdk.aichat.model.RowStartPayload
import com.galnetra.work.sdk.aichat.model.Status
import com.galnetra.work.sdk.aichat.model.SystemStatusEvent
import com.galnetra.work.sdk.aichat.model.ToolCallSpec
import com.galnetra.work.sdk.aichat.model.ToolProgressEntry
import com.galnetra.work.sdk.aichat.model.parseMessageSource
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.AgentStateStore
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import com.galnetra.work.sdk.aichat.store.PermissionRequestStore
import com.galnetra.work.sdk.aichat.store.RequestStore
import com.galnetra.work.sdk.aichat.store.SessionStatusStore
import com.galnetra.work.sdk.aichat.ws.seq.PendingPullController
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.util.concurrent.ConcurrentHashMap

class WsFrameDispatcher(val linkType: RcLinkType) {
    /**
     * The link type name is part of the tag, so log lines from dispatchers built for different
     * link types can be told apart.
     */
    private val logTag = "AccioWork-WsFrameDispatcher-${linkType.name}"
    private val flowTag = "AccioWork-ChatFlow"
    /**
     * Guards handlerThread and handler, so ensureHandler and clearAll never see a half-built or
     * half-torn-down pair.
     */
    private val lock = Any()
    /**
     * Keyed by requestId, one entry per outbound request from beginChatTrack. The entry leaves
     * when a finish or error report goes out, on a field-completion failure, through
     * removeTrackSession or through clearTracking.
     */
    private val trackSessions = ConcurrentHashMap<String, ChatTrackSession>()
    /**
     * Keyed by rowId and filled only for ASSISTANT rows in handleRowStart; the entry is removed at
     * finalize. Whether a rowId is present here also decides whether content anchors are recorded
     * in handleDelta and handleFinalize.
     */
    private val rowContexts = ConcurrentHashMap<String, RowReceiveContentCtx>()
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null

    /**
     * Volatile because the enqueue methods write it outside the lock. While it is true, the next
     * ensureHandler call builds a fresh thread and handler.
     */
    @Volatile
    private var destroyed = false

    /**
     * These three listeners are called from inside ack handling, so they run on the dispatcher
     * thread whenever the frame arrived through an enqueue method.
     */
    var completedFieldsListener: ((CompletedFields) -> Unit)? = null
    var fieldCompletionFailureListener: ((FieldCompletionFailure) -> Unit)? = null
    var requestIdListener: ((String) -> Unit)? = null

    /** One dispatched frame, as the listeners see it. */
    data class DispatchEvent(val type: String, val method: String, val payload: JSONObject)

    /**
     * Both listeners see every frame, hub first, before any routing. An exception thrown by either
     * one stops routing for that frame, and dispatchSafely only logs it.
     */
    private var hubListener: ((DispatchEvent) -> Unit)? = null
    private var dispatchListener: ((DispatchEvent) -> Unit)? = null

    fun setListener(listener: ((DispatchEvent) -> Unit)?) {
        hubListener = listener
    }

    fun setDispatchListener(listener: ((DispatchEvent) -> Unit)?) {
        dispatchListener = listener
    }

    /**
     * Each read goes through ensureHandler, so reading this property may replace a dead or
     * destroyed thread.
     */
    val handlerOrCreate: Handler
        get() = ensureHandler()

    /**
     * Handler.post returns false when the looper is quitting. In that case destroyed is set to
     * force ensureHandler to build a new thread, and the frame is posted once more. The result of
     * the second post is not checked.
     */
    fun enqueueRawFrame(rawJson: String) {
        val h = handlerOrCreate
        if (!h.post { runRawFrame(rawJson) }) {
            destroyed = true
            ensureHandler().post { runRawFrame(rawJson) }
        }
    }

    /**
     * Same recovery path as enqueueRawFrame, for frames whose type, method and payload have
     * already been pulled apart, so no JSON parsing happens on the handler thread.
     */
    fun enqueueFrame(type: String, method: String, payload: JSONObject) {
        if (!ensureHandler().post { dispatchSafely(type, method, payload) }) {
            destroyed = true
            ensureHandler().post { dispatchSafely(type, method, payload) }
        }
    }

    fun ensureHandler(): Handler {
        synchronized(lock) {
            val existingThread = handlerThread
            // Recreation happens when the dispatcher was destroyed, when no handler exists yet, or
            // when the old thread has died. quitSafely still lets messages that are already due
            // finish on the old looper.
            if (destroyed || handler == null || existingThread == null || !existingThread.isAlive) {
                DplLogger.logVerbose("AccioWork-WsReconnect",
                    "[4-Dispatcher] ensureHandler: recreating thread " +
                            "(destroyed=$destroyed handler=${handler != null} alive=${existingThread?.isAlive})")
                existingThread?.quitSafely()
                handlerThread =
                    HandlerThread("ws-frame-parse-${linkType.name.lowercase()}").also { it.start() }
                handler = Handler(handlerThread!!.looper)
                // Cleared only after the new thread has started, so a later call reuses this
                // handler instead of building yet another one.
                destroyed = false
            }
            return handler!!
        }
    }

    fun runRawFrame(rawJson: String) {
        // A string that fails to parse, or that parses to null, is dropped without a log line.
        val outer = runCatching { JSON.parseObject(rawJson) }.getOrNull() ?: return
        val type = outer.getString("type") ?: ""
        val method = outer.getString("method") ?: ""
        // With no "payload" object, the whole frame is used as the payload, so flat frames keep
        // their fields. A missing type or method becomes an empty string, which matches no route,
        // so the else branch logs the frame as unhandled.
        val payload = outer.getJSONObject("payload") ?: outer
        dispatchSafely(type, method, payload)
    }

    fun dispatchSafely(type: String, method: String, payload: JSONObject) {
        // Catches Exception so one bad frame cannot end the handler thread's loop; the stack trace
        // is logged with the frame's type and method.
        try {
            dispatch(type, method, payload)
        } catch (e: Exception) {
            DplLogger.logDebug("AccioWork-WsReconnect",
                "[4-Dispatcher] dispatch CRASH: type=$type method=$method\n${e.stackTraceToString()}")
        }
    }

    fun dispatch(type: String, method: String, payload: JSONObject) {
        // Runs before the listeners and the routing, so the conversation's link type is recorded
        // even for frames that nothing else handles.
        markConversationActive(payload)
        DispatchEvent(type, method, payload).let { event ->
            hubListener?.invoke(event)
            dispatchListener?.invoke(event)
        }

        // The type checks come before the method switch. For example, type "ack" with method
        // "delta" goes to handleAck and never reaches handleDelta. A row_batch reaches the
        // listeners once, as a whole batch, not once per event.
        if (type == "row_batch") {
            handleRowBatch(payload); return
        }
        if (type == "ack") {
            handleAck(payload); return
        }
        // sendQuery.ack counts only with type "res", and sendQuery only with type "req". Other
        // frames with these method names fall to the switch and are logged as unhandled.
        if (type == "res" && method == "sendQuery.ack") {
            handleSendQueryAck(payload); return
        }
        if (type == "req" && method == "sendQuery") {
            handleSendQuery(payload); return
        }

        if (type == "approval.request") {
            handleApprovalRequest(payload); return
        }

        // Several methods have two accepted spellings (ask_user and ask, task.sync and task_sync)
        // that lead to the same handler.
        when (method) {
            "start" -> handleRowStart(payload)
            "delta" -> handleDelta(payload)
            "finalize" -> handleFinalize(payload)
            "message.close" -> handleMessageClose(payload)
            "finished" -> handleFinished(payload)
            "error" -> handleError(payload)
            "session.idle" -> handleSessionIdle(payload)
            "permission.request" -> handlePermissionRequest(payload)
            "permission.query" -> handlePermissionQuery(payload)
            "permission.result" -> handlePermissionResult(payload)
            "permission.applied" -> handlePermissionApplied(payload)
            "ask_user.request", "ask.request" -> handleAskRequest(payload)
            "ask_user.timeout", "ask.timeout" -> handleAskTimeout(payload)
            "tool.progress" -> handleToolProgress(payload)
            "task.sync", "task_sync" -> handleTaskSync(payload)
            "title" -> handleTitle(payload)
            "tool.result" -> handleToolResult(payload)
            "turn.start" -> handleTurnStart(payload)
            "turn.end" -> handleTurnEnd(payload)
            "system.event" -> handleSystemEvent(payload)
            "file.upload.completed" -> handleFileUploadCompleted(payload)
            else -> DplLogger.logVerbose(logTag, "Unhandled method: $method")
        }
    }

    fun handleRowBatch(frame: JSONObject) {
        // A missing or empty events array does nothing. Each event needs a method and a payload
        // object; events lacking either are skipped one by one, not the whole batch.
        val events = frame.getJSONArray("events") ?: return
        if (events.isEmpty()) return
        repeat(events.size) { i ->
            val evt = events.getJSONObject(i) ?: return@repeat
            val method = evt.getString("method") ?: return@repeat
            val evtPayload = evt.getJSONObject("payload") ?: return@repeat
            // Called for each event because each event's payload carries its own conversation id,
            // while the batch frame itself may have none.
            markConversationActive(evtPayload)

            when (method) {
                "start" -> handleRowStart(evtPayload)
                "delta" -> handleDelta(evtPayload)
                "finalize" -> handleFinalize(evtPayload)
                "tool.result" -> handleToolResult(evtPayload)
                else -> { /* row_batch 内其他事件不处理 */
                }
            }
        }
    }

    /**
     * Supports two shapes. For {payload:{data:{...}}} the inner data is returned, for
     * {payload:{...}} the payload is returned, and an object with no payload key is returned as it
     * is.
     */
    fun unwrapPayload(obj: JSONObject): JSONObject {
        val v2Payload = obj.getJSONObject("payload") ?: return obj
        return v2Payload.getJSONObject("data") ?: v2Payload
    }

    fun markConversationActive(payload: JSONObject) {
        val data = unwrapPayload(payload)
        // Takes the first non-empty value of the two key spellings; without a conversation id
        // nothing is recorded.
        val cid = data.getStringFirst("conversationId", "conversation_id") ?: return
        ConversationStateStore.setLinkType(cid, linkType)
    }

    /**
     * This and the two markers below write one timing anchor each into TurnAnchorStore, keyed by
     * resolveRequestKey. When no session is found and the requestId is blank, nothing is recorded.
     */
    fun markFinalized(conversationId: String, requestId: String?, at: Long = System.currentTimeMillis()) {
        val key = resolveRequestKey(requestId, conversationId) ?: return
        TurnAnchorStore.markFinalize(key, at)
    }

    fun markContentDelta(conversationId: String, requestId: String?, at: Long = System.currentTimeMillis()) {
        val key = resolveRequestKey(requestId, conversationId) ?: return
        TurnAnchorStore.markFirstContent(key, at)
    }

    /**
     * The first-activity anchor is set from handleRowStart for every non-user row.
     * computeTurnDurations later measures thinkingCost from it.
     */
    fun markFirstFrame(conversationId: String, requestId: String?, at: Long = System.currentTimeMillis()) {
        val key = resolveRequestKey(requestId, conversationId) ?: return
        TurnAnchorStore.markFirstActivity(key, at)
    }

    /**
     * Prefers the key of a tracked session, which may be found through the conversation, and then
     * a non-blank requestId. Example: requestId null and a session for cid "c1" under key "r9"
     * gives "r9"; requestId "r2" with no session gives "r2".
     */
    fun resolveRequestKey(requestId: String?, conversationId: String?): String? {
        findTrackSession(requestId, conversationId)?.let { return it.first }
        if (!requestId.isNullOrBlank()) return requestId
        return null
    }

    fun beginChatTrack(
        conversationId: String?,
        requestId: String,
        messageId: String? = null,
        agentId: String? = null,
        agentName: String? = null,
        agentType: String? = null
    ) {
        // The same timestamp starts the session and the ws-send anchor, so firstFrameCost, the
        // fallback totalCost and totalExecutionCost all count from one instant. A session already
        // stored under this requestId is replaced.
        val now = System.currentTimeMillis()
        trackSessions[requestId] = ChatTrackSession(
            sendAt = now,
            requestId = requestId,
            userMessageId = messageId,
            conversationId = conversationId,
            agentId = agentId,
            agentName = agentName?.trim()?.takeIf { it.isNotEmpty() },
            agentType = agentType?.trim()?.takeIf { it.isNotEmpty() }
        )
        TurnAnchorStore.markWsSend(requestId, now)
    }

    fun bindOutboundUserMessage(conversationId: String?, clientId: String?, requestId: String, messageId: String) {
        // Both the conversation id and the client-side id must be non-blank; otherwise the call
        // returns without logging.
        val cid = conversationId?.takeIf { it.isNotBlank() } ?: return
        val localId = clientId?.takeIf { it.isNotBlank() } ?: return
        val userMsg = MessageStore.findByUniqueId(cid, localId)
        // Only a USER message is given the server messageId and requestId. Any other result,
        // including a match with another role, is logged as an error.
        if (userMsg != null && userMsg.role == Role.USER) {
            val updated = userMsg.copy(messageId = messageId, requestId = requestId)
            MessageStore.upsertMessage(cid, updated)
            ConversationRepository.onMessageAppended(cid, updated)
            return
        }
        DplLogger.logError(logTag, "bindOutboundUserMessage: no matching USER message cid=$cid clientId=$localId")
    }

    fun removeTrackSession(requestId: String) {
        // Drops tracking without reporting, so no finish or error event is sent for this request
        // afterwards.
        trackSessions.remove(requestId)
    }

    fun fillTrackIds(conversationId: String, requestId: String?, messageId: String?, agentId: String?) {
        // Fills fields only while they are blank, so the first non-blank values win. Example: a
        // second row start with another messageId leaves responseMessageId unchanged.
        val session = findTrackSession(requestId, conversationId)?.second ?: return
        if (session.conversationId.isNullOrBlank()) {
            session.conversationId = conversationId
        }
        if (!messageId.isNullOrBlank() && session.responseMessageId.isNullOrBlank()) {
            session.responseMessageId = messageId
        }
        if (!agentId.isNullOrBlank() && session.agentId.isNullOrBlank()) {
            session.agentId = agentId
        }
    }

    /** 标记该 request 的回复中包含工具调用，上报响应完成时写入 toolCall 字段 */
    fun markHasToolCall(conversationId: String, requestId: String?) {
        val session = findTrackSession(requestId, conversationId)?.second ?: return
        session.hasToolCall = true
    }

    /**
     * sendQuery ACK 返回后，将 serverMessageId 写入本地 USER 消息。
     */
    fun handleSendQueryAck(payload: JSONObject) {
        // consumeAckResult goes first. When it reports the ack as consumed, for a field-completion
        // failure or a rejection, no USER message is touched here.
        val data = unwrapPayload(payload)
        if (consumeAckResult(data)) return
        val cid = data.getStringFirst("conversationId", "conversation_id") ?: return
        val ackMessageId = data.getStringFirst("messageId", "message_id")
        val ackUniqueId = data.getStringFirst("uniqueId", "unique_id", "clientId")
        val ts = data.getLongFirst("serverTs")
        // A missing, zero or negative serverTs ends handling, so no message gets a timestamp that
        // is not positive.
        if (ts == null || ts <= 0) return

        // Matching prefers the uniqueId. Without it, the newest USER message whose messageId or
        // local id equals the ack's messageId is used. With neither id present, nothing matches
        // and only a verbose log follows.
        val userMsg = if (ackUniqueId != null) {
            MessageStore.findByUniqueId(cid, ackUniqueId)
        } else if (ackMessageId != null) {
            MessageStore.getMessages(cid)
                .lastOrNull { it.role == Role.USER && (it.messageId == ackMessageId || it.id == ackMessageId) }
        } else null

        if (userMsg != null) {
            val updated = userMsg.copy(
                messageId = ackMessageId ?: userMsg.messageId,
                ts = ts
            )
            MessageStore.upsertMessage(cid, updated)
            ConversationRepository.onMessageAppended(cid, updated)
        } else {
            DplLogger.logVerbose(logTag, "handleSendQueryAck: no matching user msg found, cid=$cid messageId=$ackMessageId uniqueId=$ackUniqueId")
        }
    }

    fun handleSendQuery(payload: JSONObject) {
        // Queries whose source marks them as remote_app are skipped twice over: once by the raw
        // string prefix and once by the parsed source's type.
        val params = payload.getJSONObject("params") ?: return
        val rawSource = params.getString("source").orEmpty()
        if (rawSource.startsWith("remote_app")) return
        val source = parseMessageSource(params.get("source"))
        if (source?.getString("type") == "remote_app") return
        val cid = params.getStringFirst("conversationId", "conversation_id") ?: return
        val query = params.getJSONObject("question")?.getString("query")
        if (query.isNullOrBlank()) return

        val messageId = params.getStringFirst("messageId", "message_id")
        val uniqueId = params.getStringFirst("uniqueId", "unique_id")
        val requestId = params.getStringFirst("requestId", "request_id")
        // Timestamp chain: params.ts, then the frame's timestamp, then the current time.
        val ts = params.getLongFirst("ts") ?: payload.getLongFirst("timestamp") ?: System.currentTimeMillis()
        // Id chain: uniqueId, then messageId, then a generated id. Example: with neither present
        // and ts 42 the id is "pc-query-42".
        val msgId = uniqueId ?: messageId ?: "pc-query-$ts"

        val message = ChatMessage(
            id = msgId,
            conversationId = cid,
            uniqueId = uniqueId,
            clientId = params.getStringFirst("clientId"),
            messageId = messageId,
            turnId = params.getStringFirst("turnId", "turn_id"),
            requestId = requestId,
            role = Role.USER,
            content = query,
            streaming = false,
            finalized = true,
            status = Status.SENT,
            ts = ts,
            source = source
        )
        // Hidden user messages are never stored or appended, yet they still switch the
        // conversation into streaming, so the reply that follows is shown as in progress.
        if (message.isHiddenUserMessage) {
            MessageStore.setStreaming(cid, true)
            SessionStatusStore.markStreaming(cid, true)
            return
        }
        MessageStore.upsertMessage(cid, message)
        MessageStore.setStreaming(cid, true)
        SessionStatusStore.markStreaming(cid, true)
        ConversationRepository.onMessageAppended(cid, message)
    }

    fun handleTurnStart(payload: JSONObject) {
        // A turn start creates no message; it only raises the streaming flags, and needs both a
        // conversation id and a turn id to do so.
        val data = unwrapPayload(payload)
        val cid = data.getStringFirst("conversationId", "conversation_id") ?: return
        val turnId = data.getStringFirst("turnId", "turn_id") ?: return
        DplLogger.logVerbose(logTag, "handleTurnStart: cid=$cid turnId=$turnId")
        MessageStore.setStreaming(cid, true)
        SessionStatusStore.markStreaming(cid, true)
    }

    // ---- 消息 ----

    fun handleRowStart(payload: JSONObject) {
        val data = unwrapPayload(payload)
        val cid = data.getStringFirst("conversationId", "conversation_id")
        val rowId = data.getStringFirst("rowId", "row_id")
        // A row without a conversation id or rowId cannot be placed, so it is logged with
        // describePayload's key list and size, without any values, and dropped.
        if (cid == null || rowId == null) {
            DplLogger.logError(
                flowTag,
                "drop_start_missing_fields conversationId=${cid.orEmpty()} rowId=${rowId.orEmpty()} ${describePayload(data)}"
            )
            return
        }
        val agentId = data.getStringFirst("agentId", "agent_id")
        // Entries of refCards that are not objects are dropped; an array with no object entries
        // becomes null rather than an empty list.
        val refCardsList = data.getJSONArray("refCards")?.let { arr ->
            arr.mapNotNull { (it as? JSONObject)?.innerMap }.takeIf { it.isNotEmpty() }
        }
        val startPayload = RowStartPayload(
            conversationId = cid,
            requestId = data.getStringFirst("requestId", "request_id"),
            messageId = data.getStringFirst("messageId", "message_id") ?: "",
            uniqueId = data.getStringFirst("uniqueId", "unique_id") ?: "",
            rowId = rowId,
            role = Role.fromString(data.getStringFirst("role")),
            iterationId = data.getStringFirst("iterationId", "iteration_id") ?: "",
            toolCallId = data.getStringFirst("tool_call_id", "toolCallId"),
            toolName = data.getStringFirst("tool_name", "toolName"),
            agentId = agentId,
            agentName = data.getStringFirst("agentName", "agent_name"),
            ts = data.getLongFirst("ts", "timestamp") ?: System.currentTimeMillis(),
            refCards = refCardsList
        )
        // Every non-user row counts as response activity. It fills the session ids, sends the
        // once-only first-frame report and sets the first-activity anchor. USER rows do none of
        // this.
        if (startPayload.role != Role.USER) {
            fillTrackIds(cid, startPayload.requestId, startPayload.messageId, agentId)
            reportResponseStart(cid, startPayload.requestId, startPayload.messageId, agentId)
            markFirstFrame(cid, startPayload.requestId)
        }
        // Only ASSISTANT rows get a context, so only they produce receive-content reports at
        // finalize. The agent id from the payload wins over the one stored in the session.
        if (startPayload.role == Role.ASSISTANT) {
            val sessionInfo = findTrackSession(startPayload.requestId, cid)?.second
            rowContexts[rowId] = RowReceiveContentCtx(
                conversationId = cid,
                requestId = startPayload.requestId,
                messageId = startPayload.messageId,
                agentId = agentId.firstNonBlank(sessionInfo?.agentId),
                agentName = sessionInfo?.agentName,
                agentType = sessionInfo?.agentType
            )
        }
        // The row is handed to the processor after the telemetry, and for every role.
        ChatRowProcessor.startRow(startPayload)
    }

    fun handleDelta(payload: JSONObject) {
        val data = unwrapPayload(payload)
        val cid = data.getStringFirst("conversationId", "conversation_id")
        val rowId = data.getStringFirst("rowId", "row_id")
        // getFirstStringValue accepts only real string values and keeps empty or whitespace
        // strings, unlike getStringFirst. A delta of " " therefore passes through unchanged.
        val contentDelta = data.getFirstStringValue("contentDelta", "content_delta")
        val reasoningDelta = data.getFirstStringValue("reasoningDelta", "reasoning_delta")
        // && binds tighter than ||. The frame is dropped when the conversation id or rowId is
        // missing, or when both deltas are empty. Example: contentDelta "" with reasoningDelta "x"
        // is kept.
        if (cid == null || rowId == null || contentDelta.isNullOrEmpty() && reasoningDelta.isNullOrEmpty()) {
            DplLogger.logError(
                flowTag,
                "drop_delta_missing_fields conversationId=${cid.orEmpty()} rowId=${rowId.orEmpty()} " +
                    "hasDelta=${!contentDelta.isNullOrEmpty()} ${describePayload(data)}"
            )
            return
        }
        val requestId = data.getStringFirst("requestId", "request_id")
        val deltaPayload = RowDeltaPayload(
            conversationId = cid,
            requestId = requestId,
            messageId = data.getStringFirst("messageId", "message_id") ?: "",
            uniqueId = data.getStringFirst("uniqueId", "unique_id") ?: "",
            rowId = rowId,
            contentDelta = contentDelta ?: "",
            chunkId = data.getStringFirst("chunkId", "chunk_id"),
            agentId = data.getStringFirst("agentId", "agent_id"),
            ts = data.getLongFirst("ts", "timestamp") ?: System.currentTimeMillis(),
            reasoningDelta = reasoningDelta ?: ""
        )
        // Called on every delta, but the session flag lets only the first call report. This lets a
        // delta produce the first-frame report when no non-user start came before it.
        reportResponseStart(cid, deltaPayload.requestId, deltaPayload.messageId, deltaPayload.agentId)
        // 记录内容时间戳 (contentDelta 有实质内容时)
        if (deltaPayload.contentDelta.isNotBlank() && rowContexts.containsKey(rowId)) {
            markContentDelta(cid, deltaPayload.requestId)
        }
        ChatRowProcessor.applyRowDelta(deltaPayload)
    }

    fun handleFinalize(payload: JSONObject) {
        val data = unwrapPayload(payload)
        val cid = data.getStringFirst("conversationId", "conversation_id")
        val rowId = data.getStringFirst("rowId", "row_id")
        if (cid == null || rowId == null) {
            DplLogger.logError(
                flowTag,
                "drop_finalize_missing_fields conversationId=${cid.orEmpty()} rowId=${rowId.orEmpty()} ${describePayload(data)}"
            )
            return
        }
        // status defaults to "ok" and timeCost is narrowed to Int. Tool calls are parsed from
        // either key spelling by parseToolCalls.
        val finalizePayload = RowFinalizePayload(
            conversationId = cid,
            requestId = data.getStringFirst("requestId", "request_id"),
            messageId = data.getStringFirst("messageId", "message_id") ?: "",
            uniqueId = data.getStringFirst("uniqueId", "unique_id") ?: "",
            rowId = rowId,
            status = data.getStringFirst("status") ?: "ok",
            finalContent = data.getStringFirst("finalContent", "final_content"),
            toolCalls = parseToolCalls(data),
            errorMessage = data.getStringFirst("errorMessage", "error_message"),
            timeCost = data.getLongFirst("timeCost", "time_cost")?.toInt(),
            agentId = data.getStringFirst("agentId", "agent_id"),
            discarded = data.getBooleanFirst(false, "discarded"),
            ext = data.getJSONObject("ext"),
            ts = data.getLongFirst("ts", "timestamp") ?: System.currentTimeMillis()
        )
        // 标记 request 是否包含工具调用（用于响应上报 toolCall 字段）
        if (!finalizePayload.toolCalls.isNullOrEmpty()) {
            markHasToolCall(cid, finalizePayload.requestId)
        }
        // An error finalize sends the request's error report. That report ends tracking, so a
        // later finished or turn.end for the same request cannot also report completion.
        if (finalizePayload.status == "error") {
            val errorCode = data.getStringFirst("errorCode", "error_code", "code") ?: "row_finalize_error"
            reportRequestError(
                conversationId = cid,
                requestId = finalizePayload.requestId,
                messageId = finalizePayload.messageId,
                agentId = finalizePayload.agentId,
                errorCode = errorCode,
                errorMsg = finalizePayload.errorMessage
            )
        }
        // discarded row 不记录时间锚点, 也不上报, 只清理 row 上下文
        if (finalizePayload.discarded != true) {
            // One timestamp serves as the content anchor, the finalize anchor and finalizeAt, so
            // streamDuration ends exactly at the recorded finalize.
            val now = System.currentTimeMillis()
            // 记录内容完成时间戳 (finalContent 有实质内容,且本 row 为 assistant row)
            if (!finalizePayload.finalContent.isNullOrBlank() && rowContexts.containsKey(finalizePayload.rowId)) {
                markContentDelta(cid, finalizePayload.requestId, now)
            }
            // Must run before reportRowFinalize, which reads the anchors back through
            // computeTurnDurations.
            markFinalized(cid, finalizePayload.requestId, now)
            reportRowFinalize(finalizePayload, finalizeAt = now)
        } else {
            rowContexts.remove(finalizePayload.rowId)
        }
        // The processor gets the row last, after the telemetry, and discarded rows are passed on
        // too.
        ChatRowProcessor.finalizeRow(finalizePayload)
    }

    fun handleMessageClose(payload: JSONObject) {
        val data = unwrapPayload(payload)
        // Needs a conversation id and a messageId; the newest message matching by messageId or by
        // local id is closed.
        val cid = data.getStringFirst("conversationId", "conversation_id") ?: return
        val messageId = data.getStringFirst("messageId", "message_id") ?: return
        val finalContent = data.getStringFirst("content")
        val old = MessageStore.getMessages(cid).lastOrNull {
            it.messageId == messageId || it.id == messageId
        } ?: return
        // Content is replaced only when the frame carries some. The conversation-level streaming
        // flags are left unchanged here.
        val updated = old.copy(content = finalContent ?: old.content, streaming = false, finalized = true)
        MessageStore.upsertMessage(cid, updated)
        ConversationRepository.onMessageAppended(cid, updated)
    }

    fun handleFinished(payload: JSONObject) {
        val data = unwrapPayload(payload)
        // Any non-null integer errorCode in metadata, even 0, marks the round as failed and picks
        // the error report over the completion report.
        val cid = data.getStringFirst("conversationId", "conversation_id") ?: return
        val finalContent = data.getStringFirst("content")
        val messageIdParam = data.getStringFirst("messageId", "message_id")
        val uniqueIdParam = data.getStringFirst("uniqueId", "unique_id")
        val requestIdParam = data.getStringFirst("requestId", "request_id")
        val agentId = data.getStringFirst("agentId", "agent_id")
        val metadata = data.getJSONObject("metadata")
        val errorCode = metadata?.getInteger("errorCode")
        val replaceContent = metadata?.getBoolean("replaceContent") ?: false

        DplLogger.logVerbose(
            logTag,
            "handleFinished: cid=$cid messageId=$messageIdParam errorCode=$errorCode " +
                    "replaceContent=$replaceContent"
        )

        // The replace path needs replaceContent and a messageId. The target matches by messageId,
        // uniqueId or local id. If nothing matches, handling falls through to the normal path
        // below.
        if (replaceContent && messageIdParam != null) {
            val replaceTarget = MessageStore.getMessages(cid)
                .lastOrNull { it.messageId == messageIdParam || (uniqueIdParam != null && it.uniqueId == uniqueIdParam) || it.id == messageIdParam }
            if (replaceTarget != null) {
                val updated = replaceTarget.copy(
                    requestId = requestIdParam ?: replaceTarget.requestId,
                    content = finalContent ?: replaceTarget.content,
                    streaming = false,
                    finalized = true,
                    status = if (errorCode != null) Status.FAILED else Status.SENT
                )
                MessageStore.upsertMessage(cid, updated)
                ConversationRepository.onMessageAppended(cid, updated)
                MessageStore.setStreaming(cid, false)
                // activeChanged is the flag returned by SessionStatusStore. The round-end notice
                // goes out only when it is true and no error code is set.
                val activeChanged = SessionStatusStore.setStreaming(cid, false, "ws-finished-replace")
                ConversationRepository.scheduleCacheWrite(cid)
                if (activeChanged && errorCode == null) {
                    AiRoundEndNotifier.notifyRoundEnd(
                        conversationId = cid,
                        linkType = linkType,
                        agentId = agentId ?: updated.agentId,
                        status = "ok",
                        title = ConversationStateStore.getTitle(cid)
                    )
                }
                // The replace path returns here in both cases, so the cache write and flag
                // clearing below do not run a second time.
                if (errorCode != null) {
                    reportRequestError(cid, requestIdParam, messageIdParam, agentId, errorCode.toString(), finalContent)
                    return
                }
                reportRequestComplete(cid, requestIdParam, messageIdParam, agentId, null)
                return
            }
        }

        // With final content, only the first streaming message is updated with it; any other
        // streaming messages keep streaming set.
        if (!finalContent.isNullOrBlank()) {
            val streaming = MessageStore.getMessages(cid).filter { it.streaming }
            if (streaming.isNotEmpty()) {
                val primary = streaming.first()
                val updated = primary.copy(
                    messageId = messageIdParam ?: primary.messageId,
                    requestId = requestIdParam ?: primary.requestId,
                    content = finalContent,
                    streaming = false,
                    finalized = true,
                    status = if (errorCode != null) Status.FAILED else Status.SENT
                )
                MessageStore.upsertMessage(cid, updated)
                ConversationRepository.onMessageAppended(cid, updated)
            } else {
                // Without a streaming message, a finalized assistant message is created. Its id is
                // the uniqueId, then the messageId, then "finished-" plus the current millis.
                val fallbackId = uniqueIdParam ?: messageIdParam ?: "finished-${System.currentTimeMillis()}"
                val message = ChatMessage(
                    id = fallbackId,
                    conversationId = cid,
                    uniqueId = uniqueIdParam,
                    messageId = messageIdParam,
                    requestId = requestIdParam,
                    role = Role.ASSISTANT,
                    content = finalContent,
                    streaming = false,
                    finalized = true,
                    status = if (errorCode != null) Status.FAILED else Status.SENT,
                    agentId = agentId,
                    ts = data.getLongFirst("ts", "timestamp") ?: System.currentTimeMillis()
                )
                MessageStore.upsertMessage(cid, message)
                ConversationRepository.onMessageAppended(cid, message)
            }
        } else {
            // With blank content, every streaming message is closed with its content unchanged.
            MessageStore.getMessages(cid).filter { it.streaming }.forEach { message ->
                val updated = message.copy(
                    streaming = false,
                    finalized = true,
                    status = if (errorCode != null) Status.FAILED else Status.SENT,
                    requestId = requestIdParam ?: message.requestId,
                    messageId = messageIdParam ?: message.messageId
                )
                MessageStore.upsertMessage(cid, updated)
            }
        }
        // Both content paths end here: schedule a cache write, then clear the message-level and
        // session-level streaming flags.
        ConversationRepository.scheduleCacheWrite(cid)
        MessageStore.setStreaming(cid, false)
        val activeChanged = SessionStatusStore.setStreaming(cid, false, "ws-finished")
        if (activeChanged && errorCode == null) {
            // When the frame has no agent id, the round-end notice uses the agent of the newest
            // assistant message.
            val resolvedAgentId = agentId ?: MessageStore.getMessages(cid).lastOrNull { it.role == Role.ASSISTANT }?.agentId
            AiRoundEndNotifier.notifyRoundEnd(
                conversationId = cid,
                linkType = linkType,
                agentId = resolvedAgentId,
                status = "ok",
                title = ConversationStateStore.getTitle(cid)
            )
        }
        // Exactly one of the two reports is attempted. Each is guarded by the session's terminal
        // flags, so an earlier report of either kind wins.
        if (errorCode != null) {
            reportRequestError(cid, requestIdParam, messageIdParam, agentId, errorCode.toString(), finalContent)
            return
        }
        reportRequestComplete(cid, requestIdParam, messageIdParam, agentId, null)
    }

    fun handleSessionIdle(payload: JSONObject) {
        val data = unwrapPayload(payload)
        val cid = data.getStringFirst("conversationId", "conversation_id") ?: return
        // Nothing happens unless some message is still streaming. This handler sends no request
        // report.
        val streamingMsgs = MessageStore.getMessages(cid).filter { it.streaming }
        if (streamingMsgs.isNotEmpty()) {
            DplLogger.logVerbose(logTag, "handleSessionIdle: finalizing ${streamingMsgs.size} streaming msgs for $cid")
            streamingMsgs.forEach { msg ->
                if (hasPendingTimeCost(msg)) {
                    MessageStore.upsertMessage(cid, msg.copy(streaming = false))
                } else {
                    MessageStore.upsertMessage(
                        cid,
                        msg.copy(streaming = false, finalized = true, status = Status.SENT)
                    )
                }
            }
            ConversationRepository.scheduleCacheWrite(cid)
            MessageStore.setStreaming(cid, false)
            val activeChanged = SessionStatusStore.setStreaming(cid, false, "ws-session-idle")
            if (activeChanged) {
                AiRoundEndNotifier.notifyRoundEnd(
                    conversationId = cid,
                    linkType = linkType,
                    agentId = data.getStringFirst("agentId", "agent_id") ?: streamingMsgs.lastOrNull()?.agentId,
                    status = "ok",
                    title = ConversationStateStore.getTitle(cid)
                )
            }
        }
    }

    fun handleTurnEnd(payload: JSONObject) {
        val data = unwrapPayload(payload)
        val cid = data.getStringFirst("conversationId", "conversation_id") ?: return
        val turnId = data.getStringFirst("turnId", "turn_id")
        val status = data.getStringFirst("status") ?: "ok"
        val timeCost = data.getLongFirst("timeCost", "time_cost")?.toInt()
        val exitReason = data.getStringFirst("exitReason", "exit_reason")
        // "aborted" counts as an error like "error". The status string becomes the error code and
        // exitReason the error message.
        val isError = status == "error" || status == "aborted"
        val requestId = data.getStringFirst("requestId", "request_id")
        val messageId = data.getStringFirst("messageId", "message_id")
        val agentId = data.getStringFirst("agentId", "agent_id")

        val streamingMsgs = MessageStore.getMessages(cid).filter { it.streaming }
        DplLogger.logVerbose(
            logTag,
            "handleTurnEnd: finalizing ${streamingMsgs.size} streaming msgs for $cid, " +
                    "status=$status timeCost=$timeCost"
        )

        // A failed turn marks every streaming message FAILED. Otherwise PENDING becomes SENT and
        // other statuses stay. The turn's timeCost replaces the message's value only when the
        // frame has one.
        streamingMsgs.forEach { msg ->
            val updated = msg.copy(
                timeCost = timeCost ?: msg.timeCost,
                status = when {
                    isError -> Status.FAILED
                    msg.status == Status.PENDING -> Status.SENT
                    else -> msg.status
                },
                streaming = false,
                finalized = true
            )
            MessageStore.upsertMessage(cid, updated)
        }
        // This also reaches a message that is no longer streaming, for example one that
        // session.idle left waiting for its time cost.
        finalizeLastAssistantMessage(cid, timeCost, isError)
        ConversationRepository.scheduleCacheWrite(cid)
        MessageStore.setStreaming(cid, false)
        val activeChanged = SessionStatusStore.setStreaming(cid, false, "ws-turn-end")
        // Pending permission requests of the conversation are cleared at turn end.
        if (PermissionRequestStore.getByConversation(cid).isNotEmpty()) {
            PermissionRequestStore.removeByConversation(cid)
        }
        val title = ConversationStateStore.getTitle(cid)
        if (activeChanged) {
            AiRoundEndNotifier.notifyRoundEnd(
                conversationId = cid,
                linkType = linkType,
                agentId = agentId ?: streamingMsgs.lastOrNull()?.agentId,
                status = status,
                title = title
            )
        }
        if (isError) {
            reportRequestError(cid, requestId, messageId, agentId, status, exitReason)
            return
        }
        // The turn's timeCost is passed as totalCost. When it is null, reportRequestComplete uses
        // the time since the request was sent.
        reportRequestComplete(cid, requestId, messageId, agentId, timeCost?.toLong())
    }

    fun finalizeLastAssistantMessage(cid: String, timeCost: Int?, isError: Boolean) {
        // Does nothing when the turn has neither a time cost nor an error.
        if (timeCost != null || isError) {
            // Picks the newest message that still has no time cost, whether or not it is already
            // finalized.
            val lastAi = MessageStore.getMessages(cid).lastOrNull { hasPendingTimeCost(it) } ?: return
            val newTimeCost = timeCost ?: lastAi.timeCost
            val newStatus = when {
                isError -> Status.FAILED
                lastAi.status == Status.PENDING -> Status.SENT
                else -> lastAi.status
            }
            MessageStore.upsertMessage(
                cid,
                lastAi.copy(timeCost = newTimeCost, status = newStatus, streaming = false, finalized = true)
            )
        }
    }

    fun hasPendingTimeCost(msg: ChatMessage): Boolean {
        // Only plain assistant text counts. Tool-call messages, blank content and the
        // "Thinking..." placeholder never wait for a time cost.
        if (msg.role != Role.ASSISTANT) return false
        if (!msg.toolCalls.isNullOrEmpty()) return false
        if (msg.content.isNullOrBlank() || msg.content == "Thinking...") return false
        return msg.timeCost == null
    }

    // ---- 权限 ----

    fun handlePermissionApplied(payload: JSONObject) {
        val data = unwrapPayload(payload)
        // Removes by callId and by requestId independently; either one may be absent.
        // handlePermissionResult does the same.
        val callId = data.getStringFirst("callId", "call_id")
        val requestId = data.getStringFirst("requestId", "request_id")
        DplLogger.logVerbose(logTag, "handlePermissionApplied: callId=$callId requestId=$requestId")

        if (callId != null) {
            PermissionRequestStore.removeByCallId(callId)
        }
        if (requestId != null) {
            PermissionRequestStore.remove(requestId)
        }
    }

    fun handlePermissionQuery(payload: JSONObject) {
        val data = unwrapPayload(payload)
        // A query becomes a pending request only if some userPermission entry lacks a result.
        // Example: [{result:"allow"},{}] is pending, while [{result:"allow"}] returns here.
        val cid = data.getStringFirst("conversationId", "conversation_id") ?: return
        val callId = data.getStringFirst("callId", "call_id")
        // 只有在 userPermission 存在且有未处理的权限时才进入审批状态
        val userPerms = data.getJSONArray("userPermission")
        if (userPerms == null || userPerms.size <= 0) return
        val hasPending = (0 until userPerms.size).any { i ->
            userPerms.getJSONObject(i)?.getString("result").isNullOrEmpty()
        }
        if (!hasPending) return
        // The callId serves as the request key, so repeated queries for one call share a key;
        // without a callId a timestamp-based key is used.
        val requestId = callId ?: "perm-query-${System.currentTimeMillis()}"
        val permFields = parsePermissionPayload(data)
        val toolName = permFields.toolName

        DplLogger.logVerbose(logTag, "handlePermissionQuery: cid=$cid requestId=$requestId callId=$callId tool=$toolName")
        ConversationStateStore.setLinkType(cid, linkType)
        PermissionRequestStore.add(
            PermissionRequestStore.PermissionRequest(
                requestId = requestId,
                conversationId = cid,
                agentId = data.getStringFirst("agentId", "agent_id"),
                callId = callId,
                toolName = toolName,
                description = permFields.description,
                toolDescription = permFields.toolDescription,
                toolArgs = permFields.toolArgs,
                userPermission = permFields.userPermission,
                ts = data.getLongFirst("ts", "timestamp") ?: System.currentTimeMillis(),
                messageId = data.getStringFirst("messageId", "message_id"),
                uniqueId = data.getStringFirst("uniqueId", "unique_id"),
                timeoutMs = data.getLongFirst("timeoutMs", "timeout_ms")
            )
        )
        // An open permission prompt keeps the conversation in the streaming state.
        MessageStore.setStreaming(cid, true)
        SessionStatusStore.markStreaming(cid, true)
    }

    fun handlePermissionRequest(payload: JSONObject) {
        val data = unwrapPayload(payload)
        // Unlike a query, a request is stored with no pending check. Its key is the payload's
        // requestId or "perm-" plus the current millis.
        val cid = data.getStringFirst("conversationId", "conversation_id") ?: return
        val requestId = data.getStringFirst("requestId", "request_id") ?: ("perm-${System.currentTimeMillis()}")
        val callId = data.getStringFirst("callId", "call_id")
        val permFields = parsePermissionPayload(data)
        val toolName = permFields.toolName

        DplLogger.logVerbose(logTag, "handlePermissionRequest: cid=$cid requestId=$requestId callId=$callId tool=$toolName")
        ConversationStateStore.setLinkType(cid, linkType)
        PermissionRequestStore.add(
            PermissionRequestStore.PermissionRequest(
                requestId = requestId,
                conversationId = cid,
                agentId = data.getStringFirst("agentId", "agent_id"),
                callId = callId,
                toolName = toolName,
                description = permFields.description,
                toolDescription = permFields.toolDescription,
                toolArgs = permFields.toolArgs,
                userPermission = permFields.userPermission,
                ts = data.getLongFirst("ts", "timestamp") ?: System.currentTimeMillis(),
                messageId = data.getStringFirst("messageId", "message_id"),
                uniqueId = data.getStringFirst("uniqueId", "unique_id"),
                timeoutMs = data.getLongFirst("timeoutMs", "timeout_ms")
            )
        )
        MessageStore.setStreaming(cid, true)
        SessionStatusStore.markStreaming(cid, true)
    }

    /**
     * Tool and permission details pulled out of a permission frame by parsePermissionPayload,
     * shaped for PermissionRequestStore.
     */
    data class PermissionPayloadFields(
        val toolName: String,
        val description: String?,
        val toolDescription: String?,
        val toolArgs: Map<String, Any>?,
        val userPermission: List<Map<String, Any>>?
    )

    fun parsePermissionPayload(data: JSONObject): PermissionPayloadFields {
        val userPerms = data.getJSONArray("userPermission")
        /**
         * The first userPermission entry is the fallback source for the name and descriptions when
         * the top level lacks them.
         */
        val firstPerm = if (userPerms != null && userPerms.size > 0) userPerms.getJSONObject(0) else null

        /**
         * Arguments are taken from toolArgs, then tool_args, then args, then metadata.arguments.
         */
        val toolArgsObj = data.getJSONObject("toolArgs")
            ?: data.getJSONObject("tool_args")
            ?: data.getJSONObject("args")
            ?: data.getJSONObject("metadata")?.getJSONObject("arguments")

        /**
         * The name chain ends in an empty string, so toolName is never null.
         */
        val toolName = data.getStringFirst("toolName", "tool_name", "name")
            ?: firstPerm.getStringFirst("toolName", "tool_name", "name")
            ?: ""

        val description = data.getStringFirst("description") ?: firstPerm.getStringFirst("description")

        /**
         * When no description is given, one is built from the tool name and its arguments; this
         * can still be null for tools other than write, edit and bash.
         */
        val toolDescription = data.getStringFirst("toolDescription", "tool_description", "title")
            ?: firstPerm.getStringFirst("toolDescription", "tool_description", "title")
            ?: describeToolCall(toolName, toolArgsObj)

        return PermissionPayloadFields(
            toolName = toolName,
            description = description,
            toolDescription = toolDescription,
            toolArgs = toolArgsObj?.innerMap,
            userPermission = userPerms?.let { arr ->
                (0 until arr.size).mapNotNull { i -> arr.getJSONObject(i)?.innerMap }
            }
        )
    }

    fun handlePermissionResult(payload: JSONObject) {
        val data = unwrapPayload(payload)
        val callId = data.getStringFirst("callId", "call_id")
        val requestId = data.getStringFirst("requestId", "request_id")
        DplLogger.logVerbose(logTag, "handlePermissionResult: callId=$callId requestId=$requestId")

        if (callId != null) {
            PermissionRequestStore.removeByCallId(callId)
        }
        if (requestId != null) {
            PermissionRequestStore.remove(requestId)
        }
    }

    // ---- 审批请求 ----

    fun handleApprovalRequest(payload: JSONObject) {
        val data = unwrapPayload(payload)
        val cid = data.getStringFirst("conversationId", "conversation_id")
        // 会话在 store 中已无消息时丢弃该审批请求
        if (cid != null && !MessageStore.hasMessages(cid)) return
        // Both requestId and callId are required. A request without a conversation id is still
        // stored, because the check above applies only when a conversation id is present.
        val requestId = data.getStringFirst("requestId", "request_id") ?: return
        val callId = data.getStringFirst("callId", "call_id") ?: return
        // Command parts are turned into strings, with null parts becoming empty strings; a missing
        // command becomes an empty list.
        val command = data.getJSONArray("command")?.map { it?.toString() ?: "" } ?: emptyList()
        val proposedAmendment = data.getJSONObject("proposedAmendment")
            ?.getJSONArray("command")
            ?.map { it?.toString() ?: "" }

        DplLogger.logVerbose(logTag, "handleApprovalRequest: requestId=$requestId callId=$callId")
        ApprovalRequestStore.addRequest(
            ApprovalRequestStore.ApprovalRequest(
                requestId = requestId,
                callId = callId,
                conversationId = cid,
                command = command,
                retryReason = data.getStringFirst("retryReason", "retry_reason"),
                proposedAmendment = proposedAmendment
            )
        )
    }

    // ---- 提问请求 ----

    fun handleAskRequest(payload: JSONObject) {
        val data = unwrapPayload(payload)
        val cid = data.getStringFirst("conversationId", "conversation_id") ?: return
        // The requestId is looked up on the outer payload before the unwrapped data, so an outer
        // value wins over an inner one.
        val requestId = payload.getStringFirst("requestId", "request_id")
            ?: data.getStringFirst("requestId", "request_id") ?: return
        val question = data.getStringFirst("question") ?: ""
        val mode = data.getStringFirst("mode") ?: "chat"
        val placeholder = data.getStringFirst("placeholder")
        DplLogger.logVerbose(logTag, "handleAskRequest: cid=$cid requestId=$requestId mode=$mode")
        ConversationStateStore.setLinkType(cid, linkType)

        // 解析 structured questions
        val questionArr = data.getJSONArray("questions")
        // Non-object questions and options are skipped. Missing text becomes an empty string, and
        // missing multiSelect or allowSkip reads as false through getBooleanValue.
        val questions = questionArr?.let { arr ->
            (0 until arr.size).mapNotNull { i ->
                val obj = arr.getJSONObject(i) ?: return@mapNotNull null
                val optionArr = obj.getJSONArray("options")
                RequestStore.AskUserQuestion(
                    question = obj.getString("question") ?: "",
                    header = obj.getString("header") ?: "",
                    options = optionArr?.let { opts ->
                        (0 until opts.size).mapNotNull { j ->
                            val opt = opts.getJSONObject(j) ?: return@mapNotNull null
                            RequestStore.AskUserOption(
                                label = opt.getString("label") ?: "",
                                description = opt.getString("description") ?: ""
                            )
                        }
                    } ?: emptyList(),
                    multiSelect = obj.getBooleanValue("multiSelect"),
                    allowSkip = obj.getBooleanValue("allowSkip"),
                    recommended = obj.getInteger("recommended"),
                )
            }
        } ?: emptyList()
        // 解析 quickReplies
        val quickReplies = data.getJSONArray("quickReplies")?.map { it?.toString() ?: "" } ?: emptyList()

        val fieldArr = data.getJSONArray("fields")
        val fields = fieldArr?.let { arr ->
            (0 until arr.size).mapNotNull { i ->
                val item = arr.getJSONObject(i) ?: return@mapNotNull null
                // Fields without a non-empty id are skipped; the same rule applies to palettes
                // below.
                val id = item.getString("id")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                RequestStore.AskUserField(
                    id = id,
                    label = item.getString("label") ?: "",
                    placeholder = item.getString("placeholder"),
                    icon = item.getString("icon"),
                )
            }
        } ?: emptyList()

        val paletteArr = data.getJSONArray("palettes")
        val palettes = paletteArr?.let { arr ->
            (0 until arr.size).mapNotNull { i ->
                val item = arr.getJSONObject(i) ?: return@mapNotNull null
                val id = item.getString("id")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                // Null color entries are dropped; the rest are kept as strings.
                val colors = item.getJSONArray("colors")?.mapNotNull { it?.toString() } ?: emptyList()
                RequestStore.AskUserPalette(
                    id = id,
                    label = item.getString("label") ?: "",
                    colors = colors,
                )
            }
        } ?: emptyList()
        val defaults = parseFieldDefaults(data)

        val hostAction = data.getJSONObject("hostAction")?.getString("kind")
        // The countdown is narrowed from Long to Int.
        val countdownSeconds = data.getLongFirst("countdownSeconds", "countdown_seconds")?.toInt()
        // requestedAt falls back from requestedAt to ts to timestamp, then to the current time.
        val requestedAt = data.getLongFirst("requestedAt", "ts", "timestamp")
            ?: System.currentTimeMillis()

        RequestStore.saveRequest(
            RequestStore.AskUserRequest(
                requestId = requestId,
                conversationId = cid,
                agentId = data.getStringFirst("agentId", "agent_id"),
                toolCallId = data.getStringFirst("toolCallId", "tool_call_id"),
                sessionKey = data.getStringFirst("sessionKey", "session_key"),
                mode = mode,
                question = question,
                placeholder = placeholder,
                allowSkip = data.getBooleanFirst(false, "allowSkip", "allow_skip"),
                quickReplies = quickReplies,
                questions = questions,
                fields = fields,
                palettes = palettes,
                videoGenerate = defaults,
                requestedAt = requestedAt,
                countdownSeconds = countdownSeconds,
                hostActionKind = hostAction,
            )
        )
        // A pending question keeps the conversation streaming, and the conversation is refreshed
        // so the question shows up.
        MessageStore.setStreaming(cid, true)
        SessionStatusStore.markStreaming(cid, true)
        MessageStore.refreshConversation(cid)
    }

    fun handleAskTimeout(payload: JSONObject) {
        val data = unwrapPayload(payload)
        val cid = data.getStringFirst("conversationId", "conversation_id") ?: return
        val requestId = data.getStringFirst("requestId", "request_id")
        DplLogger.logVerbose(logTag, "handleAskTimeout: cid=$cid requestId=$requestId")
        // With a requestId only that request is removed; without one, every request of the
        // conversation is cleared.
        if (requestId != null) {
            RequestStore.removeRequest(requestId)
        } else {
            RequestStore.removeConversation(cid)
        }
    }

    fun handleFileUploadCompleted(payload: JSONObject) {
        val data = unwrapPayload(payload)
        // Unlike other handlers, this also accepts a "cid" key, and missing ids become empty
        // strings instead of ending handling.
        val conversationId = data.getStringFirst("conversationId", "conversation_id", "cid") ?: ""
        val requestId = data.getStringFirst("requestId") ?: ""
        val fileName = data.getStringFirst("fileName") ?: ""
        val downloadUrl = data.getStringFirst("downloadUrl")
        val hasExplicitSuccess = data.containsKey("success")
        // An explicit success flag wins. Without one, success means a non-blank downloadUrl.
        // Example: {downloadUrl:""} without success gives false.
        val success = if (hasExplicitSuccess) {
            data.getBooleanValue("success")
        } else {
            !downloadUrl.isNullOrBlank()
        }
        val error = data.getJSONObject("error")
        val errorCode = error?.getString("code")
        val errorMessage = error?.getString("message")
        DplLogger.logInfo(
            logTag,
            "handleFileUploadCompleted conversationId=$conversationId requestId=$requestId " +
                "fileNameLength=${fileName.length} success=$success hasDownloadUrl=${!downloadUrl.isNullOrBlank()} " +
                "hasExplicitSuccess=$hasExplicitSuccess errorCode=$errorCode errorMessage=$errorMessage"
        )
        if (success && downloadUrl.isNullOrBlank()) {
            DplLogger.logError(
                logTag,
                "handleFileUploadCompleted success without downloadUrl: " +
                    "conversationId=$conversationId requestId=$requestId fileNameLength=${fileName.length}"
            )
        }
        // Both checks only log; the result below is emitted even with empty ids or a success that
        // has no URL.
        if (conversationId.isBlank() || requestId.isBlank() || fileName.isBlank()) {
            DplLogger.logError(
                logTag,
                "handleFileUploadCompleted missing identity: " +
                    "conversationId=$conversationId requestId=$requestId fileNameLength=${fileName.length}"
            )
        }
        FilePreviewResultBus.emitResult(
            FilePreviewResultBus.FilePreviewResult(
                conversationId = conversationId,
                requestId = requestId,
                fileName = fileName,
                success = success,
                downloadUrl = downloadUrl,
                errorCode = errorCode,
                errorMessage = errorMessage,
            ),
        )
    }

    fun parseFieldDefaults(data: JSONObject): RequestStore.AskUserVideoGenerate? {
        val defaults = data.getJSONObject("defaults")
        val estimated = data.getJSONObject("estimated")
        // Returns null unless defaults or estimated is present. Defaults are kept as a JSON
        // string, and credits are read when present.
        if (defaults == null && estimated == null) return null
        return RequestStore.AskUserVideoGenerate(
            defaultsJson = defaults?.toJSONString(),
            lockedFields = data.getJSONArray("lockedFields")?.mapNotNull { it?.toString() } ?: emptyList(),
            estimatedCredits = estimated?.getInteger("credits"),
            remainingCredits = data.getInteger("remainingCredits"),
        )
    }

    fun handleToolProgress(payload: JSONObject) {
        val data = unwrapPayload(payload)
        val cid = data.getStringFirst("conversationId", "conversation_id") ?: return
        // Progress needs a conversation id, a toolCallId and a status; without any of them the
        // frame is dropped.
        val toolCallId = data.getStringFirst("toolCallId", "tool_call_id") ?: return
        val status = data.getStringFirst("status") ?: return
        val toolName = data.getStringFirst("toolName", "tool_name") ?: ""
        val detail = data.getJSONObject("detail")?.let { d ->
            d.innerMap.mapValues { (_, v) -> v }
        }
        // Progress on a tool call means its permission prompt is no longer needed, unless the
        // store marks the call as cancelled.
        if (!PermissionRequestStore.isCancelled(toolCallId)) {
            PermissionRequestStore.removeByCallId(toolCallId)
        }
        ToolProgressStore.record(
            conversationId = cid,
            entry = ToolProgressEntry(
                toolCallId = toolCallId,
                toolName = toolName,
                status = status,
                detail = detail,
                ts = data.getLongFirst("ts", "timestamp") ?: System.currentTimeMillis()
            ),
            messageId = data.getStringFirst("messageId", "message_id")
        )
    }

    fun handleTaskSync(payload: JSONObject) {
        val data = unwrapPayload(payload)
        val cid = data.getStringFirst("conversationId", "conversation_id") ?: return

        val rows = data.getJSONArray("tasks")
        // The tasks array, which may be null, is parsed and replaces the conversation's task list.
        val tasks = AgentStateStore.parseTasks(rows)
        AgentStateStore.setTasks(cid, tasks)
    }

    fun handleTitle(payload: JSONObject) {
        val data = unwrapPayload(payload)
        val cid = data.getStringFirst("conversationId", "conversation_id") ?: return
        // Both a conversation id and a title are needed. The title is kept in memory and also
        // persisted.
        val title = data.getStringFirst("title") ?: return
        ConversationStateStore.setLinkType(cid, linkType)
        ConversationStateStore.setTitle(cid, title)
        ConversationRepository.persistTitle(cid, title)
    }

    fun handleToolResult(payload: JSONObject) {
        val data = unwrapPayload(payload)
        // A tool result needs a conversation id, a messageId and a toolCallId.
        val cid = data.getStringFirst("conversationId", "conversation_id") ?: return
        val messageId = data.getStringFirst("messageId", "message_id") ?: return
        val toolCallId = data.getStringFirst("toolCallId", "tool_call_id") ?: return
        val rowId = data.getStringFirst("rowId", "row_id")
        val toolName = data.getStringFirst("toolName", "tool_name") ?: ""
        val content = data.getStringFirst("content") ?: ""
        val isError = data.getBooleanFirst(false, "isError", "is_error")
        val errorMessage = data.getStringFirst("errorMessage", "error_message")

        DplLogger.logVerbose(
            logTag,
            "handleToolResult: cid=$cid toolCallId=$toolCallId toolName=$toolName " +
                    "isError=$isError rowId=$rowId"
        )

        val ext = data.getJSONObject("ext")
        // 工具结果到达后清除该工具调用对应的提问请求
        if (RequestStore.removeToolCall(cid, toolCallId)) MessageStore.refreshConversation(cid)
        val parentMessageId = data.getStringFirst("parentMessageId", "parent_message_id")
        val turnId = data.getStringFirst("turnId", "turn_id")
        val requestId = data.getStringFirst("requestId", "request_id")
        val traceId = data.getStringFirst("traceId", "trace_id")
        val iterationId = data.getStringFirst("iterationId", "iteration_id")
        val agentId = data.getStringFirst("agentId", "agent_id")
        // The message id is the toolCallId, so a repeated result for one call carries the same id.
        // tool_order comes from ToolProgressStore for that call.
        val message = ChatMessage(
            id = toolCallId,
            conversationId = cid,
            messageId = messageId,
            parentMessageId = parentMessageId,
            turnId = turnId,
            requestId = requestId,
            traceId = traceId,
            role = Role.TOOL,
            content = content,
            toolCallId = toolCallId,
            toolName = toolName,
            iterationId = iterationId,
            metadata = mapOf("tool_order" to ToolProgressStore.orderOf(toolCallId)),
            streaming = false,
            finalized = true,
            status = if (isError) Status.FAILED else Status.SENT,
            agentId = agentId,
            ts = data.getLongFirst("ts", "timestamp") ?: System.currentTimeMillis(),
            rowId = rowId,
            ext = ext
        )

        MessageStore.upsertMessage(cid, message)
        ConversationRepository.onMessageAppended(cid, message)
        // Runs after the message is stored, so the task panel follows the result of the task
        // tools.
        updateTaskStoreFromToolResult(cid, toolName, content)
    }

    fun updateTaskStoreFromToolResult(cid: String, toolName: String, content: String) {
        // Only the four task tools with non-empty content go further; other tools return at once.
        if (toolName !in setOf("task_list", "task_create", "task_update", "task_get") || content.isEmpty()) return
        try {
            val parsed = JSON.parseObject(content) ?: return
            // task_list replaces the whole list, while the other three upsert the single "task"
            // object. Parse errors are logged and swallowed.
            when (toolName) {
                "task_list" -> AgentStateStore.setTasks(cid, AgentStateStore.parseTasks(parsed.getJSONArray("tasks")))
                else -> {
                    val task = parsed.getJSONObject("task") ?: return
                    AgentStateStore.upsertTask(cid, AgentStateStore.parseTask(task))
                }
            }
        } catch (e: Exception) {
            DplLogger.logError(logTag, "updateTaskStoreFromToolResult parse failed: ${e.message}\n${e.stackTraceToString()}")
        }
    }

    fun handleError(payload: JSONObject) {
        val data = unwrapPayload(payload)
        val cid = data.getStringFirst("conversationId", "conversation_id") ?: return
        val errContent = data.getStringFirst("content", "message") ?: "Error"
        val requestId = data.getStringFirst("requestId", "request_id")
        val messageId = data.getStringFirst("messageId", "message_id")
        // The code falls back to "ws_error" and the text to "Error" when the frame carries
        // neither.
        val errorCode = data.getStringFirst("errorCode", "error_code", "code") ?: "ws_error"

        val streamingMsg = MessageStore.getMessages(cid).filter { it.streaming }
        if (streamingMsg.isNotEmpty()) {
            // Only the first streaming message is marked FAILED, and its content is kept. The
            // error text appears only in the new system message or in the report.
            val primary = streamingMsg.first()
            val updated = primary.copy(
                streaming = false,
                finalized = true,
                status = Status.FAILED
            )
            MessageStore.upsertMessage(cid, updated)
            ConversationRepository.onMessageAppended(cid, updated)
        } else {
            // With nothing streaming, the error is shown as a SYSTEM message whose id comes from
            // the current millis.
            val message = ChatMessage(
                id = "error-${System.currentTimeMillis()}",
                conversationId = cid,
                role = Role.SYSTEM,
                content = errContent,
                streaming = false,
                finalized = true,
                status = Status.FAILED,
                ts = System.currentTimeMillis()
            )
            MessageStore.upsertMessage(cid, message)
            ConversationRepository.onMessageAppended(cid, message)
        }
        // Reported before the flags are cleared; the report is skipped when no tracked session
        // matches.
        reportRequestError(cid, requestId, messageId, null, errorCode, errContent)
        MessageStore.setStreaming(cid, false)
        SessionStatusStore.setStreaming(cid, false, "ws-error")
    }

    // 处理 sendQuery 被拒绝: 将本地 USER 消息标 FAILED + 推送 SYSTEM 消息告知

    fun handleSendQueryRejected(data: JSONObject) {
        // Reached from consumeAckResult when an ack signals rejection; a missing conversation id
        // ends handling.
        val cid = data.getStringFirst("conversationId", "conversation_id") ?: return
        val requestId = data.getStringFirst("requestId", "request_id")
        val clientId = data.getStringFirst("clientId", "uniqueId", "unique_id")
        val messageId = data.getStringFirst("messageId", "message_id")

        val userMsgs = MessageStore.getMessages(cid).filter { it.role == Role.USER }
        // A USER message matches by client id, by requestId or by messageId; the newest match is
        // used.
        val userMsg = userMsgs.lastOrNull {
            (clientId != null && (it.uniqueId == clientId || it.clientId == clientId || it.id == clientId)) ||
            (requestId != null && it.requestId == requestId) ||
            (messageId != null && (it.messageId == messageId || it.id == messageId))
        }
        if (userMsg == null) {
            DplLogger.logError(logTag, "sendQuery rejected without matching user message cid=$cid requestId=$requestId")
            return
        }
        // An already failed message is left alone, so a repeated rejection adds no second system
        // message or report.
        if (userMsg.status == Status.FAILED) {
            return
        }
        val updatedUser = userMsg.copy(status = Status.FAILED)
        MessageStore.upsertMessage(cid, updatedUser)
        ConversationRepository.onMessageAppended(cid, updatedUser)
        val errorCode = data.getStringFirst("errorCode", "error_code") ?: "SEND_QUERY_REJECTED"
        val errorMessage = data.getStringFirst("error", "errorMessage", "message") ?: errorCode
        // The system message id comes from the requestId, messageId or user message id, so it is
        // stable for one rejection.
        val sysMsg = ChatMessage(
            id = "send-rejected-${requestId ?: messageId ?: userMsg.id}",
            conversationId = cid,
            role = Role.SYSTEM,
            content = errorMessage,
            streaming = false,
            finalized = true,
            status = Status.FAILED,
            ts = System.currentTimeMillis()
        )
        MessageStore.upsertMessage(cid, sysMsg)
        ConversationRepository.onMessageAppended(cid, sysMsg)
        reportRequestError(cid, requestId, messageId, null, errorCode, errorMessage)
        // Streaming is cleared only when the rejected message is the newest user message, so
        // rejecting an older query does not end a newer turn.
        val lastUser = userMsgs.lastOrNull()
        if (lastUser?.id == userMsg.id) {
            MessageStore.setStreaming(cid, false)
            SessionStatusStore.setStreaming(cid, false, "send-query-rejected")
        }
    }

    fun reportRequestComplete(
        conversationId: String?,
        requestId: String?,
        messageId: String?,
        agentId: String?,
        totalCost: Long? = null
    ) {
        // Nothing is reported for an untracked request.
        val trackPair = findTrackSession(requestId, conversationId) ?: return
        val (trackKey, track) = trackPair
        // 同一 request 只上报一个终态事件
        if (track.responseFinishedTracked || track.responseErrorTracked) return
        // The flag is set before reporting, so a re-entrant or later call for this session returns
        // early.
        track.responseFinishedTracked = true
        track.conversationId = conversationId
        val resolvedMessageId = messageId.firstNonBlank(track.responseMessageId)
        RemoteEventReporter.reportResponseFinish(
            linkType = linkType,
            requestId = requestId.firstNonBlank(track.requestId),
            messageId = resolvedMessageId,
            conversationId = conversationId,
            agentId = agentId.firstNonBlank(track.agentId),
            totalCost = totalCost ?: (System.currentTimeMillis() - track.sendAt),
            hasToolCall = track.hasToolCall
        )
        // Removes only if the key still maps to this same session, so a newer session stored under
        // the same requestId survives.
        trackSessions.remove(trackKey, track)
    }

    fun reportRowFinalize(finalize: RowFinalizePayload, finalizeAt: Long = System.currentTimeMillis()) {
        if (finalize.discarded == true) {
            rowContexts.remove(finalize.rowId)
            return
        }
        // Rows without a context, either non-assistant or already finalized, are not reported.
        // Removing the context first means a second finalize finds nothing.
        val ctx = rowContexts.remove(finalize.rowId) ?: return
        // rowId 去重, 已上报过的 row 跳过
        if (!RowIdDeduplicator.tryMarkSeen(finalize.rowId)) return
        val contentLength = finalize.finalContent?.length ?: 0
        val hasToolCalls = !finalize.toolCalls.isNullOrEmpty()
        // success: 状态 ok 且有内容或工具调用; 其余为 fail
        val status = if (finalize.status != "ok" || (contentLength == 0 && !hasToolCalls)) "fail" else "success"
        // Anchors are looked up by the context's request and conversation, not the finalize
        // payload's ids.
        val durations = computeTurnDurations(ctx.requestId, ctx.conversationId, finalizeAt)
        val fallbackAgentId = finalize.agentId.firstNonBlank(ctx.agentId)
        // The agent id from finalize wins over the context's, and the resolver derives the parent
        // agent and agent type from these values.
        val (parentAgentId, agentType) =
            AgentIdentityResolver.resolveAgentIdentity(fallbackAgentId, ctx.agentId, ctx.agentName, ctx.agentType)
        RemoteEventReporter.reportReceiveContent(
            linkType = linkType,
            conversationId = ctx.conversationId,
            // fail 分支 messageId 传空字串
            messageId = if (status == "fail") "" else finalize.messageId.firstNonBlank(ctx.messageId),
            requestId = finalize.requestId.firstNonBlank(ctx.requestId),
            contentLength = contentLength,
            agentId = fallbackAgentId,
            parentAgentId = parentAgentId,
            agentType = agentType,
            status = status,
            thinkingCost = durations.thinkingCost,
            streamDuration = durations.streamDuration,
            totalExecutionCost = durations.totalExecutionCost
        )
    }

    fun handleSystemEvent(payload: JSONObject) {
        val data = unwrapPayload(payload)
        val cid = data.getStringFirst("conversationId", "conversation_id") ?: return
        // The event name falls back from eventName to statusEvent; without either the event is
        // dropped.
        val eventName = data.getStringFirst("eventName", "event_name")
            ?: data.getStringFirst("statusEvent")
            ?: return
        val messageId = data.getStringFirst("messageId", "message_id")
        val detail = data.getJSONObject("detail") ?: data.getJSONObject("metadata")
        val ts = data.getLongFirst("ts", "timestamp") ?: System.currentTimeMillis()
        val rowId = data.getStringFirst("rowId", "row_id")

        DplLogger.logVerbose(logTag, "handleSystemEvent: cid=$cid eventName=$eventName")
        val toolMessages = SystemStatusEvent.toToolMessages(
            conversationId = cid,
            messageId = messageId,
            eventName = eventName,
            detail = detail?.innerMap,
            ts = ts,
            rowId = rowId,
            agentId = data.getStringFirst("agentId", "agent_id"),
            parentMessageId = data.getStringFirst("parentMessageId", "parent_message_id"),
            turnId = data.getStringFirst("turnId", "turn_id"),
            requestId = data.getStringFirst("requestId", "request_id"),
            traceId = data.getStringFirst("traceId", "trace_id")
        )
        // When the event maps to tool messages, those replace the generic system message, even if
        // the list is empty.
        if (toolMessages != null) {
            toolMessages.forEach { message ->
                MessageStore.upsertMessage(cid, message)
                ConversationRepository.onMessageAppended(cid, message)
            }
            return
        }
        // The generic message uses the rowId as id, or "system-event-" plus the conversation id
        // and ts, so it has no text and carries the event in metadata.
        val message = ChatMessage(
            id = rowId ?: "system-event-$cid-$ts",
            conversationId = cid,
            messageId = messageId,
            rowId = rowId,
            role = Role.SYSTEM,
            content = "",
            streaming = false,
            finalized = true,
            status = Status.SENT,
            metadata = mapOf(
                "type" to "system.event",
                "eventName" to eventName,
                "detail" to (detail?.innerMap ?: emptyMap<String, Any>())
            ),
            ts = ts
        )
        MessageStore.upsertMessage(cid, message)
        ConversationRepository.onMessageAppended(cid, message)
    }

    fun reportRequestError(
        conversationId: String?,
        requestId: String?,
        messageId: String?,
        agentId: String? = null,
        errorCode: String,
        errorMsg: String?
    ) {
        // 统计域名切换错误码
        DomainSwitch.recordErrorCode(errorCode)
        // The error code is recorded before the session lookup, so codes are counted even for
        // untracked requests.
        val trackPair = findTrackSession(requestId, conversationId) ?: return
        val (trackKey, track) = trackPair
        // Finish and error share the terminal guard, so only the first of them is reported for a
        // request.
        if (track.responseErrorTracked || track.responseFinishedTracked) return
        track.responseErrorTracked = true
        track.conversationId = conversationId
        RemoteEventReporter.reportResponseError(
            linkType = linkType,
            requestId = requestId.firstNonBlank(track.requestId),
            messageId = messageId.firstNonBlank(track.responseMessageId),
            conversationId = conversationId,
            agentId = agentId.firstNonBlank(track.agentId),
            errorCode = errorCode,
            errorMsg = errorMsg
        )
        // Conditional removal, as in reportRequestComplete, spares a newer session stored under
        // the same key.
        trackSessions.remove(trackKey, track)
    }

    fun reportResponseStart(
        conversationId: String,
        requestId: String?,
        messageId: String?,
        agentId: String?
    ) {
        val trackPair = findTrackSession(requestId, conversationId) ?: return
        val (_, track) = trackPair
        // Reported once per session, however many starts and deltas arrive.
        if (track.firstFrameTracked) return
        track.firstFrameTracked = true
        track.conversationId = conversationId
        // A responseMessageId that is already set stays when this frame has none.
        track.responseMessageId = messageId.firstNonBlank(track.responseMessageId)
        RemoteEventReporter.reportFirstFrame(
            linkType = linkType,
            requestId = requestId.firstNonBlank(track.requestId),
            messageId = track.responseMessageId,
            conversationId = conversationId,
            agentId = agentId.firstNonBlank(track.agentId),
            firstFrameCost = System.currentTimeMillis() - track.sendAt
        )
    }

    fun clearTracking() {
        // Drops all sessions and row contexts without reporting anything for them.
        trackSessions.clear()
        rowContexts.clear()
    }

    fun clearAll() {
        clearTracking()
        synchronized(lock) {
            // After this, the next enqueue or ensureHandler call builds a new thread. The
            // listeners stay set.
            destroyed = true
            handlerThread?.quitSafely()
            handlerThread = null
            handler = null
        }
    }

    fun findTrackSession(requestId: String?, conversationId: String?): Pair<String, ChatTrackSession>? {
        // A blank requestId skips straight to the lookup by conversation.
        if (!requestId.isNullOrBlank()) {
            val byRequest = trackSessions[requestId]
            if (byRequest != null) {
                // Fills in the session's conversation id on first sight, which lets later lookups
                // by conversation alone find it.
                if (!conversationId.isNullOrBlank() && byRequest.conversationId.isNullOrBlank()) {
                    byRequest.conversationId = conversationId
                }
                return requestId to byRequest
            }
        }
        if (!conversationId.isNullOrBlank()) {
            // Falls back to a session of the same conversation. ConcurrentHashMap does not iterate
            // in insertion order, so with several such sessions the pick is not the earliest sent.
            val entry = trackSessions.entries
                .filter { it.value.conversationId == conversationId }
                .firstOrNull() ?: return null
            return entry.key to entry.value
        }
        return null
    }

    fun getToolArgString(data: JSONObject?, vararg keys: String): String? {
        data ?: return null
        // Looks at the top level, then inside "input", then inside "arguments". Example:
        // {input:{path:"a.txt"}} with key "path" gives "a.txt".
        return data.getStringFirst(*keys)
            ?: data.getJSONObject("input").getStringFirst(*keys)
            ?: data.getJSONObject("arguments").getStringFirst(*keys)
    }

    fun describeToolCall(toolName: String, toolArgs: JSONObject?): String? {
        val path = getToolArgString(toolArgs, "file_path", "filePath", "path")
        // Example: "edit" with {file_path:"x.kt"} gives "edit file x.kt". "bash" with no command
        // gives null, as does any other tool.
        return when (toolName) {
            "write" -> if (path != null) "write to file $path" else "write to file"
            "edit" -> if (path != null) "edit file $path" else "edit file"
            "bash" -> getToolArgString(toolArgs, "command")?.let { "run command: $it" }
            else -> null
        }
    }

    fun describePayload(payload: JSONObject): String {
        // Logs at most 16 sorted key names and the UTF-8 byte size, never the values.
        val keys = payload.keys.sorted().take(16).joinToString(",")
        val size = payload.toJSONString().toByteArray(Charsets.UTF_8).size
        return "fieldSet=$keys payloadSize=$size"
    }

    fun computeTurnDurations(requestId: String?, conversationId: String?, finalizeAt: Long): TurnDurations {
        // All three durations are null when no anchors exist for the resolved key.
        val anchors = TurnAnchorStore.getAnchors(resolveRequestKey(requestId, conversationId))
            ?: return TurnDurations()
        // Example: wsSend 1000, firstActivity 1800, firstContent 2300 and finalize 5300 give
        // thinkingCost 0.5, streamDuration 3.0 and totalExecutionCost 4.3 seconds.
        return TurnDurations(
            thinkingCost = durationSeconds(anchors.firstActivityAt, anchors.firstContentAt),
            streamDuration = durationSeconds(anchors.firstContentAt, finalizeAt),
            totalExecutionCost = durationSeconds(anchors.wsSendAt, finalizeAt),
        )
    }

    fun parseToolCalls(obj: JSONObject): List<ToolCallSpec>? {
        // Reads tool_calls, then toolCalls; returns null when neither array exists.
        val arr = obj.getJSONArray("tool_calls")
            ?: obj.getJSONArray("toolCalls")
            ?: return null
        val result = mutableListOf<ToolCallSpec>()
        for (i in 0 until arr.size) {
            val item = arr.getJSONObject(i) ?: continue
            // Items without an id or name are skipped, and the others keep their order.
            val tcId = item.getString("id") ?: continue
            val tcName = item.getString("name") ?: continue
            // Arguments may come as an object or as a JSON-encoded string; missing or unparsable
            // ones become an empty map.
            val argsObj = item.getJSONObject("arguments")
                ?: parseJsonSafe(item.getString("arguments"))
            val tcArgs = argsObj?.innerMap ?: emptyMap()
            result.add(ToolCallSpec(id = tcId, name = tcName, arguments = tcArgs))
        }
        // Returns null instead of an empty list, so callers' isNullOrEmpty checks treat both
        // alike.
        return result.takeIf { it.isNotEmpty() }
    }

    fun parseJsonSafe(raw: String?): JSONObject? {
        if (raw.isNullOrBlank()) return null
        // Blank input and parse failures both return null instead of throwing.
        return runCatching { JSON.parseObject(raw) }.getOrNull()
    }

    /**
     * Ids and agent details of one assistant row, stored at row start and consumed by
     * reportRowFinalize.
     */
    data class RowReceiveContentCtx(
        val conversationId: String,
        val requestId: String?,
        val messageId: String,
        val agentId: String?,
        val agentName: String? = null,
        val agentType: String? = null,
    )

    /**
     * Per-request tracking. The ids are filled in over time, and the three flags make first-frame
     * and terminal reports go out once.
     */
    data class ChatTrackSession(
        val sendAt: Long,
        val requestId: String,
        val userMessageId: String?,
        var conversationId: String?,
        var agentId: String?,
        var agentName: String? = null,
        var agentType: String? = null,
        var responseMessageId: String? = null,
        var firstFrameTracked: Boolean = false,
        var responseFinishedTracked: Boolean = false,
        var responseErrorTracked: Boolean = false,
        /**
         * 本 request 是否包含工具调用 (来自 row.finalize.toolCalls), 用于响应上报 toolCall 字段.
         */
        var hasToolCall: Boolean = false,
    )

    /**
     * Durations in seconds; null where an anchor is missing or the order of anchors is reversed.
     */
    data class TurnDurations(
        val thinkingCost: Double? = null,
        val streamDuration: Double? = null,
        val totalExecutionCost: Double? = null,
    )

    fun handleAck(payload: JSONObject) {
        val data = unwrapPayload(payload)
        /**
         * As in handleSendQueryAck, a consumed ack, failure or rejection, stops here.
         */
        if (consumeAckResult(data)) return
        val cid = data.getStringFirst("conversationId", "conversation_id") ?: return
        val ackUniqueId = data.getStringFirst("uniqueId", "unique_id")

        // 仅标记 SENT，不写 timestamp
        val userMsg = if (ackUniqueId == null) {
            // Without a uniqueId, the newest USER message still in SENDING is used.
            MessageStore.getMessages(cid).lastOrNull { it.role == Role.USER && it.status == Status.SENDING }
        } else {
            MessageStore.findByUniqueId(cid, ackUniqueId)
        }
        /**
         * Only a SENDING message moves to SENT. The streaming flags are set even when no message
         * matched.
         */
        if (userMsg != null && userMsg.status == Status.SENDING) {
            DplLogger.logVerbose(logTag, "handleAck: marking user msg SENT, cid=$cid uniqueId=$ackUniqueId")
            val updated = userMsg.copy(status = Status.SENT)
            MessageStore.upsertMessage(cid, updated)
        }
        MessageStore.setStreaming(cid, true)
        SessionStatusStore.markStreaming(cid, true)
    }

    /**
     * Ids and agent details the server filled in for a query, passed on through
     * completedFieldsListener.
     */
    data class CompletedFields(
        val conversationId: String,
        val agentId: String?,
        val agentName: String?,
        val agentType: String?,
        val workspacePath: String?,
        val clientId: String?,
        val requestId: String?,
        val messageId: String?
    )

    /**
     * Error details of a failed field completion, passed on through
     * fieldCompletionFailureListener.
     */
    data class FieldCompletionFailure(
        val errorCode: String,
        val errorMessage: String?,
        val clientId: String?,
        val requestId: String?
    )

    /** 处理 ack 中的字段补全结果; 返回 true 表示该 ack 已被消费, 不再继续处理 */
    fun consumeAckResult(data: JSONObject): Boolean {
        /**
         * The order matters. The requestId listener fires first when isFailed holds, then a
         * field-completion failure takes precedence, then a rejection. Only an ack with neither
         * applies completed fields and returns false so its caller continues.
         */
        val satisfied = PendingPullController.isFailed(
            data.getBoolean("ok"),
            data.getBooleanValue("fieldCompletionFailed")
        )
        if (satisfied) {
            data.getStringFirst("requestId", "request_id")?.let { requestIdListener?.invoke(it) }
        }
        if (consumeFieldCompletionFailure(data)) {
            return true
        }
        if (satisfied) {
            handleSendQueryRejected(data)
            return true
        }
        consumeFieldCompletionResult(data)
        return false
    }

    fun consumeFieldCompletionResult(data: JSONObject) {
        // Without a completedFields object nothing happens, and a completedFields object without a
        // conversation id is ignored too.
        val completed = data.getJSONObject("completedFields")
        if (completed != null) {
            val cid = completed.getStringFirst("conversationId", "conversation_id") ?: return
            val agentId = completed.getStringFirst("agentId")
            val agentName = completed.getStringFirst("agentName")
            val agentType = completed.getStringFirst("agentType")
            val workspacePath = completed.getStringFirst("workspacePath")
            val requestId = data.getStringFirst("requestId", "request_id")
            val messageId = data.getStringFirst("messageId", "message_id")
            val clientId = data.getStringFirst("clientId", "uniqueId", "unique_id")

            // Updates the tracked session in place, so later reports carry the completed
            // conversation and agent details.
            if (requestId != null) {
                trackSessions[requestId]?.let {
                    it.conversationId = cid
                    if (agentId != null) it.agentId = agentId
                    if (agentName != null) it.agentName = agentName
                    if (agentType != null) it.agentType = agentType
                }
            }

            DplLogger.logInfo(
                flowTag,
                "[RC_FLOW][FieldCompletion] resolved cid=$cid agentId=${agentId ?: ""} clientId=${clientId ?: ""} requestId=${requestId ?: ""}"
            )
            // Listener errors are caught and logged, so a failing callback cannot abort ack
            // handling.
            completedFieldsListener?.let { listener ->
                runCatching {
                    listener(
                        CompletedFields(
                            conversationId = cid,
                            agentId = agentId,
                            agentName = agentName,
                            agentType = agentType,
                            workspacePath = workspacePath,
                            clientId = clientId,
                            requestId = requestId,
                            messageId = messageId
                        )
                    )
                }.onFailure {
                    DplLogger.logDebug(logTag, "consumeCompletedFields: rebind callback failed cid=$cid\n${it.stackTraceToString()}")
                }
            }
        }
    }

    fun consumeFieldCompletionFailure(data: JSONObject): Boolean {
        // Only acts when fieldCompletionFailed is true; a missing flag reads as false.
        if (!data.getBooleanValue("fieldCompletionFailed")) return false
        val errorCode = data.getStringFirst("errorCode", "error_code") ?: "field_completion_failed"
        val errorMessage = data.getStringFirst("error", "message")
        val clientId = data.getStringFirst("clientId", "uniqueId", "unique_id")
        val requestId = data.getStringFirst("requestId", "request_id")
        DplLogger.logDebug(
            flowTag,
            "[RC_FLOW][FieldCompletion] failed errorCode=$errorCode clientId=${clientId ?: ""} " +
                "requestId=${requestId ?: ""} msg=${errorMessage ?: ""}"
        )

        // Dropping the session means no finish or error report is sent later for this request.
        requestId?.let { trackSessions.remove(it) }
        // Without a listener the ack still counts as consumed, and the local message may stay in
        // SENDING, as the log says.
        val listener = fieldCompletionFailureListener ?: run {
            DplLogger.logError(logTag, "consumeFieldCompletionFailure: no listener, message may stay in SENDING")
            return true
        }
        runCatching {
            listener(
                FieldCompletionFailure(
                    errorCode = errorCode,
                    errorMessage = errorMessage,
                    clientId = clientId,
                    requestId = requestId
                )
            )
        }.onFailure {
            DplLogger.logDebug(logTag, "consumeFieldCompletionFailure: listener failed\n${it.stackTraceToString()}")
        }
        return true
    }
}

/**
 * Takes the first value that is a real String, with no conversion, and keeps empty strings.
 * Example: {a:"", b:"x"} gives "".
 */
private fun JSONObject?.getFirstStringValue(vararg keys: String): String? {
    return keys.firstNotNullOfOrNull { this?.get(it) as? String }
}

/**
 * Takes the first non-empty string, converting other values through getString. Example: {a:"",
 * b:"x"} gives "x", and a missing receiver gives null.
 */
private fun JSONObject?.getStringFirst(vararg keys: String): String? =
    keys.firstNotNullOfOrNull { key -> this?.getString(key)?.takeIf { it.isNotEmpty() } }

/**
 * Returns the first key whose value converts to a non-null Long; a null receiver gives null.
 */
private fun JSONObject?.getLongFirst(vararg keys: String): Long? {
    return keys.firstNotNullOfOrNull { this?.getLong(it) }
}

/**
 * Returns the first non-null Boolean among the keys, otherwise the given default.
 */
private fun JSONObject?.getBooleanFirst(default: Boolean, vararg keys: String): Boolean {
    return keys.firstNotNullOfOrNull { this?.getBoolean(it) } ?: default
}

/**
 * Milliseconds become seconds; a missing or reversed pair gives null. Example: start 1000 and end
 * 3500 give 2.5.
 */
private fun durationSeconds(start: Long?, end: Long?): Double? {
    if (start == null || end == null || end < start) return null
    return (end - start) / 1000.0
}

/**
 * Returns the receiver when it is not blank, otherwise the first non-blank fallback. Example:
 * null.firstNonBlank("", "a") gives "a".
 */
private fun String?.firstNonBlank(vararg fallbacks: String?): String? {
    if (!this.isNullOrBlank()) return this
    return fallbacks.firstOrNull { !it.isNullOrBlank() }
}
