package unnamed

import android.os.SystemClock
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.telemetry.WorkTelemetry
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.util.UUID

class WsFrameTelemetry(
    private val linkType: RcLinkType,
    private val trackingDeviceIdProvider: () -> String?,
    private val regionProvider: () -> Map<String, Any?> = { emptyMap() },
) {
    var sessionId: String = UUID.randomUUID().toString()
        private set

    private val endpointType = when (linkType) {
        RcLinkType.PC -> "rc_app"
        RcLinkType.VPS -> "vps_app"
    }
    private val frameAggregates = mutableMapOf<String, Aggregate>()
    private var frameCount = 0
    private var lastFlushAt = SystemClock.elapsedRealtime()
    private var heartbeatAggregate = HeartbeatAggregate()

    @Synchronized
    fun recordFrame(
        direction: String,
        rawFrame: String,
        accepted: Boolean = true,
        eventCode: String? = null,
        sendAccepted: Boolean? = null,
    ) {
        processFrame(direction, rawFrame, accepted, eventCode, sendAccepted)
    }

    @Synchronized
    fun recordInboundFrame(
        rawFrame: String,
        accepted: Boolean,
        eventCode: String?,
        detailMap: Map<String, Any?>,
    ) {
        processFrame("in", rawFrame, accepted, eventCode, null, detailMap)
    }

    private fun processFrame(
        direction: String,
        text: String,
        accepted: Boolean,
        ignoredReason: String?,
        sendAccepted: Boolean?,
        receipt: Map<String, Any?> = emptyMap(),
    ) {
        // Counts encoded bytes, not characters, so multi-byte text reports a larger size than its
        // length.
        val frameSize = text.toByteArray().size
        // Any parse exception becomes null, so non-JSON text emits one error event and is neither
        // aggregated nor emitted as a frame.
        val root = runCatching { JSON.parseObject(text) }.getOrNull()
        if (root == null) {
            WorkTelemetry.emitEvent(
                "work_ws_error",
                buildBaseContext() + mapOf(
                    "direction" to direction,
                    "frameSize" to frameSize,
                    "errorCode" to "frame_parse_failed",
                    "errorMsg" to "WebSocket frame is not valid JSON",
                    "errorType" to "schema",
                    "errorStage" to "frame_parse",
                ),
            )
            return
        }

        // A missing or blank type becomes "unknown", so the aggregate key is never built from
        // null.
        val frameType = root.getString("type")?.takeUnless { it.isBlank() } ?: "unknown"
        // Top-level "event" wins over "method", then a nested search, then the frame type itself.
        val method = listOf(root.getString("event"), root.getString("method"))
            .firstOrNull { !it.isNullOrBlank() }
            ?: findKeyedString(root, METHOD_KEYS)
            ?: frameType
        // All classification below is by substring. For example, type "chat.Delta" and method
        // "Stream" give "chat.delta:stream", which matches DELTA_TYPES.
        val aggregateKey = "$frameType:$method".lowercase()
        // Heartbeat frames produce no per-frame event.
        if (HEARTBEAT_TYPES.any { aggregateKey.contains(it) }) {
            return
        }

        val correlationIds = extractCorrelationIds(root)
        // Streaming frames are only counted in the window aggregates.
        val isDeltaFrame = DELTA_TYPES.any { aggregateKey.contains(it) } &&
            TERMINAL_TYPES.none { aggregateKey.contains(it) }
        if (isDeltaFrame) {
            aggregateFrame(direction, method, frameType, frameSize)
            flushIfWindowExpired()
            return
        }

        val isOutboundWithCorrelation = direction == "out" && correlationIds["requestId"] != null
        val isControlOrSessionEvent = SESSION_EVENT_TYPES.any { aggregateKey.contains(it) }
        // Frames that are neither outbound with a requestId nor session-like are also only
        // aggregated, not emitted one by one.
        if (!isOutboundWithCorrelation && !isControlOrSessionEvent) {
            aggregateFrame(direction, method, frameType, frameSize)
            flushIfWindowExpired()
            return
        }

        // Pending aggregates are flushed first so they are emitted before the terminal frame's own
        // event.
        if (TERMINAL_TYPES.any { aggregateKey.contains(it) }) {
            flushFrameAggregates("terminal_frame")
        }

        val payload = mutableMapOf<String, Any?>()
        payload += buildBaseContext()
        payload["direction"] = direction
        payload["frameType"] = frameType
        payload["method"] = method
        payload["frameSize"] = frameSize
        payload["accepted"] = accepted
        ignoredReason?.let { payload["ignoredReason"] = it }
        sendAccepted?.let { payload["sendAccepted"] = it }
        // Receipt entries are added last and replace any same-named correlation or base fields.
        payload += correlationIds
        payload += receipt

        // If no status key is present, a frame type that is itself one of the known status values
        // is used.
        val semantic = findKeyedString(root, SANDBOX_STATUS_KEYS)
            ?: frameType.lowercase().takeIf { it in SANDBOX_STATUS_VALUES }
        semantic?.let { payload["sandboxStatus"] = it }
        findKeyedString(root, TIMESTAMP_KEYS)?.let { payload["eventTimestamp"] = it }
        findKeyedString(root, STATE_VERSION_KEYS)?.let { payload["stateVersion"] = it }

        WorkTelemetry.emitEvent("work_ws_frame", payload)
    }

    @Synchronized
    fun recordInboundBytes(frameByteSize: Int) {
        val byteSize = frameByteSize
        val now = SystemClock.elapsedRealtime()
        heartbeatAggregate.receiveCount += 1
        heartbeatAggregate.unexpectedReceiveCount += 1
        heartbeatAggregate.totalBytes += byteSize
        flushHeartbeatIfDue(now)
    }

    @Synchronized
    fun recordSend(accepted: Boolean, frameByteSize: Int) {
        val byteSize = frameByteSize
        val now = SystemClock.elapsedRealtime()
        if (accepted) {
            heartbeatAggregate.sendCount += 1
            heartbeatAggregate.totalBytes += byteSize
        } else {
            heartbeatAggregate.sendFailCount += 1
        }
        flushHeartbeatIfDue(now)
    }

    @Synchronized
    fun startNewSession(trigger: String, endpointHost: String?) {
        val now = SystemClock.elapsedRealtime()
        // Both flushes run before the new UUID is assigned, so pending data is tagged with the old
        // session.
        flushFrameAggregates("new_session")
        emitHeartbeatAggregate("new_session", now)
        sessionId = UUID.randomUUID().toString()
        // Set explicitly because the flush returns early, without touching lastFlushAt, when
        // nothing is pending.
        lastFlushAt = now
        resetHeartbeatWindow(now)
        emitState(
            "connect_start",
            extra = mapOf("trigger" to trigger, "endpointHost" to endpointHost),
        )
    }

    fun logEvent(
        event: String,
        attempt: Int? = null,
        errorCode: String? = null,
        errorMessage: String? = null,
        detailMap: Map<String, Any?> = emptyMap(),
    ) = emitState(event, attempt = attempt, errorCode = errorCode, errorMsg = errorMessage, extra = detailMap)

    fun logEventWithHost(event: String, host: String?) = startNewSession(event, host)

    @Synchronized
    fun emitState(
        state: String,
        costTime: Long? = null,
        attempt: Int? = null,
        errorCode: String? = null,
        errorMsg: String? = null,
        extra: Map<String, Any?> = emptyMap(),
    ) {
        // Terminal states flush pending data before the state event and reset the heartbeat window
        // after it.
        val isTerminal = state in TERMINAL_STATES
        val now = SystemClock.elapsedRealtime()
        if (isTerminal) {
            flushFrameAggregates(state)
            emitHeartbeatAggregate(state, now)
        }

        val payload = mutableMapOf<String, Any?>()
        payload += buildBaseContext()
        payload["connectionState"] = state
        // These two fields are always constant in state events.
        payload["consecutiveHeartbeatTimeouts"] = 0
        payload["heartbeatReplyExpected"] = false
        costTime?.let { payload["costTime"] = it }
        attempt?.let { payload["attempt"] = it }
        errorCode?.let { payload["errorCode"] = it }
        errorMsg?.let { payload["errorMsg"] = it }
        payload += extra
        WorkTelemetry.emitEvent("work_ws_state", payload)

        if (isTerminal) {
            resetHeartbeatWindow(now)
        }
    }

    private fun aggregateFrame(direction: String, method: String, frameType: String, byteSize: Int) {
        val now = SystemClock.elapsedRealtime()
        // The first '|' splits this key again at flush, so a method containing '|' stays whole.
        val key = "$direction|$method"
        val aggregate = frameAggregates.getOrPut(key) {
            Aggregate(firstAt = now, lastAt = now)
        }
        aggregate.count += 1
        aggregate.totalBytes += byteSize
        aggregate.maxBytes = maxOf(aggregate.maxBytes, byteSize)
        aggregate.lastAt = now
        aggregate.frameTypes += frameType
        frameCount += 1
    }

    private fun flushIfWindowExpired() {
        val elapsed = SystemClock.elapsedRealtime() - lastFlushAt
        // When both limits are hit, the reason is "frame_limit". Expiry is only checked when a
        // frame arrives, with no timer.
        if (frameCount >= MAX_FRAMES || elapsed >= FLUSH_WINDOW_MS) {
            val reason = if (frameCount >= MAX_FRAMES) "frame_limit" else "time_window"
            flushFrameAggregates(reason)
        }
    }

    // Reentrant lock, so calls from the synchronized public methods do not block.
    @Synchronized
    private fun flushFrameAggregates(reason: String) {
        // An empty map emits nothing and leaves lastFlushAt unchanged.
        if (frameAggregates.isEmpty()) return
        val now = SystemClock.elapsedRealtime()
        frameAggregates.forEach { (key, aggregate) ->
            val parts = key.split('|', limit = 2)
            WorkTelemetry.emitEvent(
                "work_ws_frame_agg",
                buildBaseContext() + mapOf(
                    "direction" to parts.firstOrNull(),
                    "method" to parts.getOrNull(1),
                    "frameCount" to aggregate.count,
                    "totalBytes" to aggregate.totalBytes,
                    "maxFrameSize" to aggregate.maxBytes,
                    "windowDuration" to (aggregate.lastAt - aggregate.firstAt).coerceAtLeast(0L),
                    "frameTypeSet" to aggregate.frameTypes.sorted().joinToString("|"),
                    "flushReason" to reason,
                ),
            )
        }
        frameAggregates.clear()
        frameCount = 0
        lastFlushAt = now
    }

    private fun flushHeartbeatIfDue(now: Long) {
        // The 60 s window is checked only from the record calls, so an idle window waits for the
        // next call.
        if (now - heartbeatAggregate.startedAt >= HEARTBEAT_WINDOW_MS) {
            emitHeartbeatAggregate("heartbeat_window", now)
        }
    }

    private fun resetHeartbeatWindow(now: Long) {
        heartbeatAggregate = HeartbeatAggregate(startedAt = now)
    }

    private fun emitHeartbeatAggregate(reason: String, now: Long) {
        // Nothing is emitted when every counter is zero, but the window still restarts below.
        if (
            heartbeatAggregate.sendCount > 0 ||
            heartbeatAggregate.receiveCount > 0 ||
            heartbeatAggregate.sendFailCount > 0 ||
            heartbeatAggregate.unexpectedReceiveCount > 0
        ) {
            WorkTelemetry.emitEvent(
                "work_ws_frame_agg",
                buildMap<String, Any?> {
                    putAll(buildBaseContext())
                    put("aggregateType", "heartbeat")
                    put("direction", "bidirectional")
                    put("method", "heartbeat")
                    put("frameTypeSet", "heartbeat")
                    // Failed sends are not part of frameCount.
                    put("frameCount", heartbeatAggregate.sendCount + heartbeatAggregate.receiveCount)
                    put("totalBytes", heartbeatAggregate.totalBytes)
                    put("windowDuration", (now - heartbeatAggregate.startedAt).coerceAtLeast(0L))
                    put("keepaliveKind", "json_one_way")
                    put("heartbeatReplyExpected", false)
                    put("heartbeatSendCount", heartbeatAggregate.sendCount)
                    put("heartbeatReceiveCount", heartbeatAggregate.receiveCount)
                    put("heartbeatFailCount", heartbeatAggregate.sendFailCount)
                    put("heartbeatTimeoutCount", 0)
                    put("heartbeatUnexpectedReceiveCount", heartbeatAggregate.unexpectedReceiveCount)
                    put("consecutiveHeartbeatTimeouts", 0)
                    put("flushReason", reason)
                },
            )
        }
        // Starts a fresh window after every emission attempt, including an empty one.
        heartbeatAggregate = HeartbeatAggregate(startedAt = now)
    }

    private fun buildBaseContext(): Map<String, Any?> {
        return buildMap<String, Any?> {
            this["wsSessionId"] = sessionId
            this["rcLinkType"] = linkType.name
            this["endpointType"] = endpointType
            // A null or blank device id is omitted rather than sent empty.
            trackingDeviceIdProvider()?.takeUnless { it.isBlank() }?.let {
                this["deviceId"] = it
            }
            // Null and blank values are dropped. Context keys are applied last and override base
            // fields with the same name.
            regionProvider().forEach { (key, value) ->
                if (value != null && !(value is String && value.isBlank())) {
                    this[key] = value
                }
            }
        }
    }

    private fun extractCorrelationIds(root: JSONObject): Map<String, Any?> {
        return buildMap<String, Any?> {
            findKeyedString(root, REQUEST_ID_KEYS)?.let { this["requestId"] = it }
            findKeyedString(root, CONVERSATION_ID_KEYS)?.let { this["conversationId"] = it }
            findKeyedString(root, MESSAGE_ID_KEYS)?.let { this["messageId"] = it }
            findKeyedString(root, AGENT_ID_KEYS)?.let { this["agentId"] = it }
            findKeyedString(root, TOOL_CALL_ID_KEYS)?.let { this["toolCallId"] = it }
            findKeyedString(root, ROW_ID_KEYS)?.let { this["rowId"] = it }
        }
    }

    // Depth-first search that returns the first non-blank match. Levels deeper than
    // MAX_SEARCH_DEPTH (4) return null.
    private fun findKeyedString(value: Any?, keys: Set<String>, depth: Int = 0): String? {
        if (value == null || depth > MAX_SEARCH_DEPTH) return null
        when (value) {
            is JSONObject -> return findKeyedStringInMap(value, keys, depth)
            is Map<*, *> -> return findKeyedStringInMap(value, keys, depth)
            is JSONArray -> {
                return value.asSequence()
                    .mapNotNull { findKeyedString(it, keys, depth + 1) }
                    .firstOrNull()
            }
            is Iterable<*> -> {
                return value.asSequence()
                    .mapNotNull { findKeyedString(it, keys, depth + 1) }
                    .firstOrNull()
            }
            else -> return null
        }
    }

    private fun findKeyedStringInMap(value: Map<*, *>, keys: Set<String>, depth: Int): String? {
        // Keys are compared with underscores removed and lowercased, so "request_id", "requestId"
        // and "REQUEST_ID" all become "requestid". Only scalar values qualify.
        val direct = value.entries.firstOrNull { (rawKey, rawValue) ->
            val normalized = rawKey?.toString()?.replace("_", "")?.lowercase()
            normalized in keys && rawValue != null && rawValue !is Map<*, *> && rawValue !is Iterable<*>
        }?.value?.toString()?.takeUnless { it.isBlank() }
        // If the first matching entry is blank, other direct keys are not tried and the nested
        // search runs instead.
        if (direct != null) return direct

        // Nested values under sensitive keys are not searched.
        value.forEach { (rawKey, rawValue) ->
            val normalized = rawKey?.toString()?.lowercase().orEmpty()
            if (normalized in SENSITIVE_KEYS) return@forEach
            val nested = findKeyedString(rawValue, keys, depth + 1)
            if (nested != null) return nested
        }
        return null
    }

    // frameTypes keeps insertion order, but it is sorted when flushed.
    data class Aggregate(
        var count: Int = 0,
        var totalBytes: Long = 0,
        var maxBytes: Int = 0,
        var firstAt: Long = SystemClock.elapsedRealtime(),
        var lastAt: Long = firstAt,
        val frameTypes: MutableSet<String> = linkedSetOf(),
    )

    data class HeartbeatAggregate(
        var sendCount: Int = 0,
        var receiveCount: Int = 0,
        var sendFailCount: Int = 0,
        var unexpectedReceiveCount: Int = 0,
        var totalBytes: Long = 0,
        var startedAt: Long = SystemClock.elapsedRealtime(),
    )

    companion object KeySets {
        /**
         * A delta window flushes after 50 frames or 5 s, heartbeats every 60 s, and key search
         * stops below depth 4.
         */
        private const val MAX_FRAMES = 50
        private const val FLUSH_WINDOW_MS = 5_000L
        private const val HEARTBEAT_WINDOW_MS = 60_000L
        private const val MAX_SEARCH_DEPTH = 4

        val METHOD_KEYS = setOf("method", "event")
        val REQUEST_ID_KEYS = setOf("requestid", "reqid")
        val CONVERSATION_ID_KEYS = setOf("conversationid")
        val MESSAGE_ID_KEYS = setOf("messageid", "msgid")
        val AGENT_ID_KEYS = setOf("agentid")
        val TOOL_CALL_ID_KEYS = setOf("toolcallid", "callid")
        val ROW_ID_KEYS = setOf("rowid")
        val SANDBOX_STATUS_KEYS = setOf("sandboxstatus")
        val TIMESTAMP_KEYS = setOf("eventtimestamp", "servertimestamp", "timestamp")
        val STATE_VERSION_KEYS = setOf("stateversion")
        val SANDBOX_STATUS_VALUES = setOf("sandbox_warming", "sandbox_active", "sandbox_offline")
        val SENSITIVE_KEYS = setOf(
            "query",
            "content",
            "payloadtext",
            "body",
            "headers",
            "token",
            "cookie",
        )

        val HEARTBEAT_TYPES = setOf("heartbeat", "ping", "pong")
        val DELTA_TYPES = setOf("delta", "append", "progress", "stream")
        val TERMINAL_TYPES = setOf(
            "finish", "final", "completed", "complete", "close", "turn.end", "error", "failed",
        )
        val SESSION_EVENT_TYPES = setOf(
            "connected", "offline", "unpaired", "kicked", "sandbox", "session",
            "response", "ack", "error", "failed", "finish", "final",
            "close", "turn.end", "approval", "permission", "tool",
        )
        val TERMINAL_STATES = setOf(
            "closed", "failed", "disconnected", "destroyed",
            "device_offline", "session_kicked",
        )
    }
}
