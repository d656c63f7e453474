package com.galnetra.work.sdk.aichat.remote

import android.os.SystemClock
import android.widget.Toast
import com.galnetra.android.app.R
import com.galnetra.work.sdk.aichat.remote.command.RcPairingService
import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsRecoveryState
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.telemetry.WorkTelemetry
import com.galnetra.work.sdk.aichat.remote.websocket.WsClient
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import com.galnetra.work.sdk.aichat.remote.websocket.WsNetworkMonitor
import com.galnetra.work.sdk.aichat.ws.seq.PullResult
import com.galnetra.work.sdk.aichat.ws.seq.SeqGate
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowRegistry
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import unnamed.ConnectivityGate
import unnamed.DplLogger
import unnamed.RangeFetchCodec
import unnamed.RemoteContext
import unnamed.WsFrameDispatcher

/**
 * 远控管理器
 *
 * 负责单条远控链路的消息分发、命令发送与连接恢复。
 */
class RemoteControlManager(
    val linkType: RcLinkType,
    val logTag: String,
    protected val wsClient: WsClient,
    protected val pairingService: RcPairingService,
    private val vpsSessionService: VpsSessionService,
    val eventHub: WsFrameDispatcher,
    private val seqWindowRegistry: SeqWindowRegistry,
    private val seqGate: SeqGate,
    protected val scope: CoroutineScope
) {

    /** 已解析的消息 JSON 及其原始文本 */
    class ParsedPayload(val json: JSONObject?, val rawJson: String?) {
        companion object {
            /**
             * EMPTY carries no JSON, so handleWsMessage never offers it to the seq gate.
             */
            val EMPTY = ParsedPayload(null, null)
        }
    }

    /** 设备建立会话结果 */
    sealed class Outcome {
        class DeviceSession(val deviceId: Long, val sessionId: String) : Outcome()
        class Skipped(val skipReason: String, val error: RemoteCommandException) : Outcome()
    }

    companion object {
        const val REASON_RECONNECT = "reconnect"
        const val KEEP_ALIVE_INTERVAL_KEY = "vps_keep_alive_interval_seconds"

        const val SHORT_TIMEOUT_MS = 5_000L

        const val LONG_TIMEOUT_MS = 180_000L

        private val LOCK = Any()
        private var lastEpochSeen = 0L
    }

    private val requestCounter = AtomicLong(0L)

    // ── 会话状态 ──
    private var connectionEpoch = 0L

    // ── 远程空间快照 ──
    @Volatile
    private var spaceSnapshot: RemoteSpaceSnapshot? = null

    // ── 网络恢复后待执行的重连动作 ──
    protected val pendingAction = AtomicReference<(() -> Unit)?>()

    // ── 消息活动与会话任务 ──
    @Volatile
    private var lastActivityMs = 0L
    private var sessionJob: Job? = null

    /** 手动重试动作 */
    protected var retryAction: (() -> Unit)? = null

    /** 连接快照更新回调 */
    var snapshotListener: ((RemoteSpaceSnapshot) -> Unit)? = null

    /** 远控恢复状态流 */
    protected val recoveryState = MutableStateFlow(VpsRecoveryState())

    /** gap 恢复控制器 */
    protected val gapRecoveryController = lazy { Any() }

    // ── 通用连接状态 ──
    @Volatile
    private var connectJob: Job? = null
    @Volatile
    private var connectJob2: Job? = null

    // ── 会话状态 ──
    private var targetDeviceId: String? = null
    @Volatile
    private var sandboxStatus: VpsSandboxStatus? = null
    private var vpsDeviceId: Long? = null
    private var sessionId: String? = null

    // ══════════════════════════════════════════════════════════════════
    //  消息分发
    // ══════════════════════════════════════════════════════════════════

    /** 分发一条 WS 消息；未被 [seqGate] 接管的消息交给 [eventHub]。 */
    fun handleWsMessage(msg: WsMessage, gate: ParsedPayload) {
        // Activity time is stamped for every message, including types that fall through to the
        // else branch.
        lastActivityMs = SystemClock.elapsedRealtime()
        when (msg) {
            is WsMessage.Chat -> {
                val json = gate.json
                // A payload that failed to parse (json == null) skips the seq gate and goes
                // straight to the event hub.
                val handled = json != null && seqGate.handleMessage(json, gate.rawJson)
                if (!handled) {
                    eventHub.enqueueRawFrame(msg.payloadValue.message)
                }
            }
            is WsMessage.Event -> {
                // seqHint and pullPending results are consumed here and never reach the seq gate
                // or the event hub.
                if (msg.payloadValue.method == "message.seqHint.result") {
                    val payload = msg.payloadValue.payload
                    val hintId = payload?.getString("hintId") ?: ""
                    val hintStatus = RangeFetchCodec.parseHintStatus(payload)
                    completeHint(hintId, hintStatus)
                } else if (msg.payloadValue.method == "message.pullPending.result") {
                    val payload = msg.payloadValue.payload
                    val pullId = payload?.getString("pullId") ?: ""
                    val success = payload?.getBooleanValue("success") == true
                    // truncated counts only for a successful pull. A failed pull always reports
                    // truncated = false.
                    val truncated = success && payload?.getBooleanValue("truncated") == true
                    completeCommand(pullId, PullResult(success, truncated))
                } else {
                    val json = gate.json
                    val handled = json != null && seqGate.handleMessage(json, gate.rawJson)
                    if (!handled) {
                        eventHub.postDispatch(
                            "event",
                            msg.payloadValue.method,
                            msg.payloadValue.payload ?: JSONObject()
                        )
                    }
                }
            }
            is WsMessage.Ack -> {
                val json = gate.json
                // Ack, approval and response frames are passed to the seq gate without the raw
                // text, unlike chat, event and unknown frames.
                val handled = json != null && seqGate.handleMessage(json)
                if (!handled) {
                    // When the frame has no "payload" object, the whole raw frame is dispatched
                    // instead.
                    eventHub.postDispatch("ack", "", msg.rawValue.getJSONObject("payload") ?: msg.rawValue)
                }
            }
            is WsMessage.ApprovalRequest -> {
                val json = gate.json
                val handled = json != null && seqGate.handleMessage(json)
                if (!handled) {
                    eventHub.postDispatch("approval.request", "", msg.rawValue.getJSONObject("payload") ?: msg.rawValue)
                }
            }
            is WsMessage.Response2 -> {
                val json = gate.json
                val handled = json != null && seqGate.handleMessage(json)
                if (!handled) {
                    eventHub.postDispatch("res", msg.getMethod(), msg.rawValue.getJSONObject("payload") ?: msg.rawValue)
                }
            }
            is WsMessage.Unknown -> {
                val json = gate.json
                val handled = json != null && seqGate.handleMessage(json, gate.rawJson)
                if (!handled) {
                    eventHub.enqueueRawFrame(msg.rawValue)
                }
            }
            else -> Unit
        }
    }

    // ══════════════════════════════════════════════════════════════════
    //  连接与状态查询
    // ══════════════════════════════════════════════════════════════════

    internal fun activeConnectJob(): Job? =
        connectJob?.takeIf { it.isActive }
            ?: connectJob2?.takeIf { it.isActive }

    fun messageFlow(): SharedFlow<WsMessage> = wsClient.messageFlow

    // ══════════════════════════════════════════════════════════════════
    //  命令执行（请求-响应）
    // ══════════════════════════════════════════════════════════════════

    /** 拉取指定会话的消息列表。 */
    suspend fun getMessageList(
        conversationId: String,
        pageIndex: Int,
        pageSize: Int
    ): Result<RemoteCommandResponse> {
        return sendCommand(
            event = "message.list",
            params = mapOf(
                "conversationId" to conversationId,
                "pageIndex" to pageIndex,
                "pageSize" to pageSize
            )
        )
    }

    /** 下载远端会话中的文件。 */
    suspend fun filePreview(
        requestId: String,
        conversationId: String,
        fileName: String
    ): Result<RemoteCommandResponse> {
        // File downloads use a 30 s timeout.
        return sendCommand(
            event = "file.download",
            params = mapOf(
                "requestId" to requestId,
                "conversationId" to conversationId,
                "fileName" to fileName
            ),
            timeout = 30000L
        )
    }

    // ══════════════════════════════════════════════════════════════════
    //  会话与连接控制
    // ══════════════════════════════════════════════════════════════════

    fun shutdown() {
        performShutdown()
    }

    fun updateTargetDeviceId(value: String?) {
        // onTargetChanged runs before the field is updated, so it still sees the previous target.
        // Setting the same value, including null to null, does not trigger it.
        if (targetDeviceId != value) {
            onTargetChanged()
        }
        targetDeviceId = value
    }

    internal fun skipIfKicked(entry: String): Boolean {
        // A skip is reported only while the WS is connected. Otherwise the caller proceeds.
        if (!isWsConnected()) return false
        DplLogger.logVerbose(logTag, "[RC_FLOW][Manager] ${entry}_skip_session_kicked ws=${wsClient.connectionState.value}")
        return true
    }

    internal fun clearWsFlags() {
        wsClient.clearFlags()
    }

    /**
     * Handles a failed VPS prepare. Without a matching context an AUTH_REQUIRED error is
     * routed to [reportConnectionGate]; other preflight failures go to telemetry and, when
     * [markWsFailed] is set, mark the recovery state FAILED. With a matching context the
     * failure is reported and logged and, when [markWsFailed] is set, the WS client is
     * marked failed.
     */
    internal fun onVpsPrepareFailed(
        stage: String,
        trigger: String,
        matchingContext: RemoteContext?,
        error: Throwable,
        markWsFailed: Boolean
    ) {
        val errorCode = (error as? RemoteCommandException)?.errorCode
        if (matchingContext == null) {
            // AUTH_REQUIRED goes only to the connection gate. It is never sent to telemetry and
            // never marks the recovery state FAILED.
            if (errorCode == RemoteErrorCode.AUTH_REQUIRED.code) {
                reportConnectionGate(stage, trigger)
                return
            }
            // 预检阶段失败：仅上报遥测
            WorkTelemetry.emitEvent(
                "vps_prepare_preflight_failed",
                mapOf(
                    "stage" to stage,
                    "trigger" to trigger,
                    "errorCode" to errorCode,
                    "errorMsg" to error.message
                )
            )
            if (markWsFailed) {
                // Snapshot job and request identity so a stale launch cannot overwrite
                // the state of a newer connection cycle.
                val originalJob = activeConnectJob()
                // The request ID is read before launching, so a prepare that restarts in the
                // meantime is detected inside the coroutine.
                val requestId = wsClient.getPrepareRequestId()
                scope.launch {
                    val conn = wsClient.connectionState.value
                    val currentJob = activeConnectJob()
                    // Only a different active connect job aborts the update. When no job is active
                    // the check passes, so a finished cycle can still record FAILED.
                    if (currentJob != null && currentJob != originalJob) return@launch
                    if (wsClient.getPrepareRequestId() != requestId) return@launch
                    // A queued network-recovery action will reconnect later, so the state is not
                    // marked FAILED while one is waiting.
                    if (pendingAction.get() != null) return@launch
                    // FAILED is set only from Disconnected or Failed. If the connection has moved
                    // on to connecting or connected, the recovery state is left alone.
                    val retryable = conn is WsConnectionState.Disconnected ||
                        conn is WsConnectionState.Failed
                    if (!retryable) return@launch
                    recoveryState.value = recoveryState.value.copy(
                        phase = VpsRecoveryState.Phase.FAILED,
                        errorCode = errorCode ?: RemoteErrorCode.EXECUTION_ERROR.code
                    )
                }
            }
            return
        }
        RemoteEventReporter.reportPrepareSessionFail(
            linkType = linkType,
            deviceId = vpsDeviceId?.toString(),
            errorCode = errorCode,
            errorMsg = error.message,
            connectionCycleId = matchingContext.connectionCycleId
                ?: wsClient.getConnectionCycleId(),
            prepareRequestId = matchingContext.prepareRequestId
                ?: wsClient.getPrepareRequestId(),
            sessionId = sessionId,
            0,
            "prepare_session"
        )
        DplLogger.logError(
            logTag,
            "[RC_FLOW][Manager] vps_prepare_failed stage=$stage trigger=$trigger errorCode=${errorCode.orEmpty()} message=${error.message.orEmpty()}\n${error.stackTraceToString()}"
        )
        if (markWsFailed) {
            wsClient.markPrepareFailed(
                errorMsg = error.message ?: "Prepare VPS session failed",
                code = errorCode?.let { RemoteErrorCode.fromCode(it) } ?: RemoteErrorCode.NETWORK_ERROR,
                cycleId = matchingContext.connectionCycleId,
                requestId = matchingContext.prepareRequestId
            )
        }
    }

    protected fun resumeAfterNetworkRecovery() {
        val action = pendingAction.get() ?: return
        // When the network is still blocked or unusable, the action stays pending instead of being
        // dropped.
        if (!ConnectivityGate.isAllowed() || !WsNetworkMonitor.isNetworkUsable()) return
        // The compare-and-set makes concurrent recoveries run the action at most once. If the
        // action was replaced after the read, the newer one stays queued for the next recovery.
        if (!pendingAction.compareAndSet(action, null)) return
        DplLogger.logInfo(logTag, "[RC_FLOW][Manager] network_recovered_resume_connect link=${linkType.name}")
        action()
    }

    /** 手动重试 VPS 连接：已连接时直接重新准备会话，否则重新连接。 */
    fun retryVps(trigger: String) {
        require(linkType == RcLinkType.VPS) { "retryVps only on VPS manager" }
        // When deferIfNeeded returns true, the retry is handed over as a lambda and none of the
        // reset below runs now.
        if (deferIfNeeded("retry_vps") { retryVps(trigger) }) return
        // Flags, the ready trace and session state are all cleared before choosing a path, so both
        // prepareSession and connect start from a blank state.
        clearWsFlags()
        abandonReadyTrace("user_retry_replaced")
        resetSessionState()
        recoveryState.value = VpsRecoveryState()
        // An already connected socket is reused and only the session is prepared again.
        if (wsClient.connectionState.value is WsConnectionState.Connected) {
            prepareSession(trigger)
            return
        }
        connect(trigger)
    }

    fun abandonReadyTrace(reason: String, matchingContext: RemoteContext? = null) {
        val trace = findReadyTrace(
            matchingContext?.connectionCycleId,
            matchingContext?.prepareRequestId
        ) ?: return
        // The trace is cleared before it is reported, so a repeated abandon call cannot find it
        // again.
        clearReadyTrace(trace.connectionCycleId)
        reportReadyTraceAbandoned(trace, reason)
    }

    /** 提示网络不可用；所有管理器共用节流，8 秒内最多提示一次。 */
    fun showNoNetworkToast() {
        // The throttle timestamp lives in the companion, so it is shared by every manager. With a
        // toast at 10 000 ms, calls up to 17 999 ms are suppressed and the next one from 18 000 ms
        // shows.
        val now = SystemClock.elapsedRealtime()
        synchronized(LOCK) {
            if (now - lastEpochSeen < 8000L) return
            lastEpochSeen = now
        }
        // The throttle window is consumed even when no context is available and no toast appears.
        val context = SourcingBase.getInstance().applicationContext ?: return
        val message = context.getString(R.string.sdk_work_network_unavailable)
        // Main.immediate shows the toast inline when already on the main thread and posts it
        // otherwise.
        scope.launch(Dispatchers.Main.immediate) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    // ══════════════════════════════════════════════════════════════════
    //  私有工具方法
    // ══════════════════════════════════════════════════════════════════

    fun parseJsonPayload(rawJson: String): ParsedPayload {
        // Malformed JSON yields a null object but keeps the raw text, so the frame can still be
        // forwarded as raw.
        val json = runCatching { JSON.parseObject(rawJson) }.getOrNull()
        return ParsedPayload(json, rawJson)
    }
}
