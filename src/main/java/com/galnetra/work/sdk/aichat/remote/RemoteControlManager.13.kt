package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.command.RcPairingService
import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.RcAuthRequest
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.model.VpsReadyTerminalSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsReadyTrace
import com.galnetra.work.sdk.aichat.remote.model.VpsRecoveryState
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxObservation
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.telemetry.WorkTelemetry
import com.galnetra.work.sdk.aichat.remote.websocket.WsClient
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.sdk.aichat.remote.websocket.WsNetworkMonitor
import com.galnetra.work.sdk.aichat.ws.seq.SeqEvent
import com.galnetra.work.sdk.aichat.ws.seq.SeqGate
import com.galnetra.work.sdk.aichat.ws.seq.SeqResponse
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowRegistry
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.taobao.orange.OrangeConfig
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import unnamed.ConversationTracker
import unnamed.DecodedFrame
import unnamed.DplLogger
import unnamed.VpsReadyRecoveryPolicy
import unnamed.WsFrameDispatcher

class RemoteControlManager internal constructor(
    private val linkType: RcLinkType,
    private val wsClient: WsClient,
    private val pairingService: RcPairingService,
    private val vpsSessionService: VpsSessionService,
    private val eventHub: WsFrameDispatcher,
    private val seqWindowRegistry: SeqWindowRegistry,
    private val conversationTracker: ConversationTracker,
) {
    private val logTag = if (linkType == RcLinkType.VPS) "INF_AICHAT_VPS_MANAGER" else "INF_AICHAT_REMOTE_MANAGER"

    private var observerJob: Job? = null
    private var sessionJob: Job? = null
    private var job: Job? = null
    private var probeJob: Job? = null
    /**
     * Volatile because it is written on teardown and may be read from other threads.
     */
    @Volatile
    private var activeRequestId: String? = null
    private var currentTargetDeviceId: String? = null
    // VPS 通道当前连接的设备 ID
    private var currentVpsDeviceId: Long? = null
    private var currentSessionId: String? = null
    // 会话 ID 变化次数
    private var sessionSwitchCount = 0L
    private val vpsConnectionEpoch = AtomicLong(0L)
    private var vpsReadyCallback: (() -> Unit)? = null  // VPS 连接就绪回调
    private var vpsPrepareCallback: (() -> Unit)? = null

    // Seq 窗口控制器（destroy() 时清空）
    private val seqGate = SeqGate(seqWindowRegistry)
    private val pendingCommands = ConcurrentHashMap<String, CompletableDeferred<SeqResponse>>()
    private val vpsReadyTrace = AtomicReference<VpsReadyTrace?>(null)
    private val vpsTerminalSnapshot = AtomicReference<VpsReadyTerminalSnapshot?>(null)
    private val prepareAction = AtomicReference<(() -> Unit)?>(null)
    private val vpsRecoveryState = MutableStateFlow(VpsRecoveryState())
    private val vpsSandboxObservation = AtomicReference<VpsSandboxObservation?>(null)
    /**
     * -1 means no recovery probe is claimed; otherwise it holds the epoch the probe was claimed
     * for.
     */
    private val vpsReadyRecoveryProbeCycle = AtomicLong(-1)
    // PC 链路连接代次：断开或销毁时递增
    private val pcAttemptCounter = AtomicLong(0)
    private val vpsConnectGuard = AtomicBoolean(false)
    /**
     * The epoch is read when the callback fires, so a baseline reset applies to that epoch. Only
     * VPS links react; if the probe did not flush, the seq baseline is reset.
     */
    private val networkListener = WsNetworkMonitor.Listener {
        val epoch = vpsConnectionEpoch.get()
        if (linkType == RcLinkType.VPS) {
            isCommandAllowed("network_available_probe", null, currentSessionId, epoch) { flushed ->
                if (!flushed) resetSeqBaseline(epoch, false)
            }
        }
    }

    /**
     * VPS ready 恢复：按决策查询权威状态，或在终态快照仍存在时上报恢复成功。
     * CAS 清空 vpsTerminalSnapshot，保证同一快照只上报一次。
     */
    private fun onVpsReadyRecovered(readySource: String) {
        if (linkType != RcLinkType.VPS) return
        // Retry loop: every pass re-reads snapshot, epoch and sandbox state, so a lost
        // compare-and-set is decided again on fresh values instead of reporting stale data.
        while (true) {
            val snapshot = vpsTerminalSnapshot.get()
            val epoch = vpsConnectionEpoch.get()
            val sandbox = vpsSandboxObservation.get()
            val decision = VpsReadyRecoveryPolicy.decide(
                snapshot != null,
                vpsReadyTrace.get() != null,
                wsClient.connectionState.value is WsConnectionState.Connected,
                sandbox?.status == VpsSandboxStatus.ACTIVE,
                sandbox?.epoch == epoch,
            )
            if (decision == VpsReadyRecoveryDecision.QUERY_AUTHORITATIVE_STATUS) {
                val probeCycle = vpsReadyRecoveryProbeCycle.get()
                // A probe cycle equal to the current epoch means a probe was already claimed for
                // this epoch; the compare-and-set lets only one caller claim it, and the others
                // return.
                if (probeCycle == epoch || !vpsReadyRecoveryProbeCycle.compareAndSet(probeCycle, epoch)) return
                val probeSent = isCommandAllowed(
                    method = "ready_recovery_probe",
                    expectedSessionId = currentSessionId,
                    expectedEpoch = epoch
                ) { seqFloorAdvanced -> resetSeqBaseline(epoch, seqFloorAdvanced) }
                if (probeSent) {
                    return
                }
                // 探测未发出：释放本轮 probe 占位
                vpsReadyRecoveryProbeCycle.compareAndSet(epoch, -1L)
                return
            }
            if (decision != VpsReadyRecoveryDecision.REPORT_RECOVERED) return
            if (snapshot == null) return
            // Clearing the snapshot is the claim to report it; if another thread changed it first,
            // loop and decide again, so one snapshot is reported at most once.
            if (!vpsTerminalSnapshot.compareAndSet(snapshot, null)) continue
            // A ready trace that appeared meanwhile suppresses the report; the snapshot stays
            // cleared.
            if (vpsReadyTrace.get() != null) return
            val terminal = snapshot.terminalType

            val trace = snapshot.trace
            DplLogger.logInfo(
                logTag,
                "[RC_FLOW][Manager] vps_ready_succ_recovered readySource=$readySource terminal=$terminal reason=${snapshot.reason} cycleId=${trace.connectionCycleId}"
            )
            // Source fallback order: the trace, then the sandbox observation, then "status_query".
            val activeSource = trace.activeSource ?: sandbox?.activeSource ?: "status_query"
            RemoteEventReporter.reportVpsReadyRecovered(
                linkType,
                snapshot,
                readySource,
                activeSource,
                currentVpsDeviceId?.toString(),
            )
            return
        }
    }

    fun forceReset() {
        reset()
    }

    fun setVpsReadyCallback(callback: (() -> Unit)?) {
        vpsReadyCallback = callback
    }

    // 统一会话 ID 更新入口：同步到 wsClient，并修正当前 cycle 的 ready trace 与终态快照
    private fun updateSessionId(sessionId: String?) {
        // Trims the input, so " abc " becomes "abc"; null, blank or "PENDING_INIT" returns without
        // touching any state.
        val sessionId = sessionId?.trim()?.takeIf { it.isNotEmpty() && it != "PENDING_INIT" } ?: return
        val oldSessionId = currentSessionId
        // Counts only real changes; setting the same ID again does not bump the count.
        if (oldSessionId != sessionId) sessionSwitchCount += 1L
        // The old cycle and session ID are read before the update, so traces are matched against
        // the identity they were recorded under.
        val oldCycle = wsClient.connectionCycleId
        currentSessionId = sessionId
        wsClient.vpsSessionId = sessionId
        while (true) {
            val trace = vpsReadyTrace.get() ?: break
            // Stop if the trace belongs to another cycle or already carries the new ID; otherwise
            // the compare-and-set retries on a concurrent change.
            if (!isTraceForCycle(oldCycle, oldSessionId, trace) || trace.sessionId == sessionId) break
            if (vpsReadyTrace.compareAndSet(trace, trace.copy(sessionId = sessionId))) break
        }
        // Same rewrite for the terminal snapshot, replacing only the session ID inside its trace.
        while (true) {
            val snapshot = vpsTerminalSnapshot.get() ?: break
            if (!isTraceForCycle(oldCycle, oldSessionId, snapshot.trace) || snapshot.trace.sessionId == sessionId) break
            if (vpsTerminalSnapshot.compareAndSet(snapshot, snapshot.copy(trace = snapshot.trace.copy(sessionId = sessionId)))) break
        }
        RemoteEventReporter.applyVpsSandboxState(null, sessionId)
    }

    /**
     * 设置 frame 解码监听：仅 VPS 链路生效，其余链路清空监听。
     */
    fun setFrameListener(listener: ((DecodedFrame) -> Unit)?) {
        // Non-VPS links always get a null listener, whatever is passed in.
        wsClient.setEventListener(if (linkType != RcLinkType.VPS) null else listener)
    }

    fun setDispatchListener(listener: ((WsFrameDispatcher.DispatchEvent) -> Unit)?) {
        eventHub.setDispatchListener(listener)
    }

    // ==================== 基础命令 ====================

    suspend fun deleteConversation(conversationId: String): Result<RemoteCommandResponse> {
        return sendCommand("conversation.delete", mapOf("conversationId" to conversationId))
    }

    /**
     * 查询设备语言
     */
    suspend fun getDeviceLanguage(): Result<RemoteCommandResponse> {
        return sendCommand("device.language.get")
    }

    /**
     * 获取设备配置
     */
    suspend fun getDeviceSettings(): Result<RemoteCommandResponse> {
        return sendCommand("device.settings.get")
    }

    fun isConversationTracked(conversationId: String): Boolean {
        return conversationTracker.isTracked(conversationId)
    }

    fun isConnected(): Boolean = wsClient.isConnected()

    /**
     * 发送业务帧：IM 消息直接透传，row 事件包装为 row_batch 后发送。
     */
    fun sendFrame(frame: SeqEvent) {
        when (frame) {
            is SeqEvent.ImMessage -> eventHub.enqueueRawFrame(frame.rawJsonValue)
            is SeqEvent.RowBatchEvent -> {
                // One event becomes a single-element batch:
                // {"type":"row_batch","events":[{"method":…,"payload":…}]}.
                val frameObj = JSONObject().apply {
                    put("type", "row_batch")
                    put("events", JSONArray().apply {
                        add(JSONObject().apply {
                            put("method", frame.methodName)
                            put("payload", frame.payloadValue)
                        })
                    })
                }
                eventHub.enqueueRawFrame(frameObj.toJSONString())
            }
        }
    }

    /**
     * The network listener is removed early so a network callback cannot start a probe while state
     * is being torn down.
     */
    fun destroy() {
        activeRequestId = null
        prepareAction.set(null)
        WsNetworkMonitor.removeListener(networkListener)
        // Bumped on teardown as on disconnect, starting a new PC connection generation.
        if (linkType == RcLinkType.PC) pcAttemptCounter.incrementAndGet()
        if (linkType == RcLinkType.VPS) RemoteEventReporter.invalidateGeneration()
        dispatchMessage("manager_destroyed")
        // 清理 Seq 窗口账本
        seqGate.clearAll()
        // 清空终态快照
        vpsTerminalSnapshot.set(null)
        // 清理所有协程
        observerJob?.cancel()
        observerJob = null
        probeJob?.cancel()
        probeJob = null
        sessionJob?.cancel()
        sessionJob = null
        job?.cancel()
        job = null
        pendingPull.cancelAll()
        // 清理未完成的命令
        pendingCommands.values.forEach { it.complete(SeqResponse.cancelled()) }
        pendingCommands.clear()
        stopVpsKeepAlive()
        cancelVpsConnectJobs()
        vpsRecoveryState.value = VpsRecoveryState()
        wsClient.destroy()
        eventHub.shutdown()
    }

    /**
     * 取消当前活跃连接并清理连接相关状态
     */
    fun cancelActive(reason: String) {
        // Unlike destroy(), this keeps the network listener and only disconnects the client, so
        // the manager can connect again.
        if (linkType == RcLinkType.PC) pcAttemptCounter.incrementAndGet()
        activeRequestId = null
        reset()
        DplLogger.logInfo(
            logTag,
            "[RC_FLOW][Manager] disconnect_websocket targetDeviceId=${currentTargetDeviceId ?: ""} " +
                "ws=${wsClient.connectionState.value} currentAppDeviceId=${wsClient.currentAppDeviceId ?: ""}"
        )
        dispatchMessage(reason)
        // 清空终态快照
        vpsTerminalSnapshot.set(null)
        observerJob?.cancel()
        observerJob = null
        probeJob?.cancel()
        probeJob = null
        sessionJob?.cancel()
        sessionJob = null
        job?.cancel()
        job = null
        pendingPull.cancelAll()
        // Waiters are resumed with a cancelled response before the map is cleared.
        pendingCommands.values.forEach { it.complete(SeqResponse.cancelled()) }
        pendingCommands.clear()
        stopVpsKeepAlive()
        cancelVpsConnectJobs()
        vpsRecoveryState.value = VpsRecoveryState()
        // 清除 prepareAction
        wsClient.setPrepareAction(null)
        eventHub.clearTracking()
        wsClient.disconnect()
    }

    fun isVpsSessionSupported(): Boolean = VpsSessionService.isVpsSessionSupported
    suspend fun requestAuthorization(targetDeviceId: Long): Result<RcAuthRequest> {
        return pairingService.requestAuthorization(targetDeviceId)
    }

    /** 设置 VPS 准备回调 */
    fun setVpsPrepareCallback(callback: (() -> Unit)?) {
        vpsPrepareCallback = callback
    }

    /** 读取 VPS 保活间隔（毫秒）：配置缺失或非正数时取 120 秒。 */
    fun getVpsKeepAliveIntervalMs(): Long {
        val seconds = runCatching {
            OrangeConfig.getInstance().getConfig("accio_remote_control", "vps_keep_alive_interval_seconds", "")
        }.getOrNull()?.trim()?.toLongOrNull()
        // Example: "30" gives 30000 ms; a missing, non-numeric, zero or negative value, or a
        // failing config read, gives 120000 ms.
        return if (seconds != null && seconds > 0L) seconds * 1000L else 120000L
    }

    /** 记录 VPS prepare 被抑制的观测点。 */
    private fun reportVpsPrepareSuppressed(trigger: String, reason: String) {
        WorkTelemetry.emitEvent(
            "vps_prepare_suppressed",
            mapOf(
                "rcLinkType" to linkType.name,
                "trigger" to trigger,
                "reason" to reason,
                "connectionCycleId" to wsClient.connectionCycleId,
                "prepareRequestId" to wsClient.prepareRequestId,
                "vpsSessionId" to currentSessionId,
            ),
        )
    }

    /** 记录 VPS 连接门禁拦截，避免重复上报。 */
    private fun reportVpsConnectionGate(stage: String, trigger: String) {
        // Only the caller that flips the guard from false emits the event; later calls just log
        // verbosely.
        if (!vpsConnectGuard.compareAndSet(false, true)) {
            DplLogger.logVerbose(logTag, "[RC_FLOW][Manager] login_gate_dedup stage=$stage trigger=$trigger")
            return
        }
        val readyTrace = vpsReadyTrace.get()
        WorkTelemetry.emitEvent(
            "vps_connection_gate",
            mapOf(
                "rcLinkType" to linkType.name,
                "stage" to stage,
                "trigger" to trigger,
                "accountReady" to false,
                "reason" to "login_not_ready",
                "connectionCycleId" to readyTrace?.connectionCycleId,
                "prepareRequestId" to readyTrace?.prepareRequestId,
            ),
        )
    }

    companion object

    /** 命令执行结果 */
    sealed class Outcome {
        class Skipped(val skipReason: String, val error: RemoteCommandException) : Outcome()
        class DeviceSession(val deviceId: Long, val sessionId: String) : Outcome()
    }
}
