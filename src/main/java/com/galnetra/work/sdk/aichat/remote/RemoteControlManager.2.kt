package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.command.RcPairingService
import com.galnetra.work.sdk.aichat.remote.model.AccioWorkSpaceVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.VpsReadyTerminalSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsReadyTrace
import com.galnetra.work.sdk.aichat.remote.model.VpsRecoveryState
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxObservation
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import com.galnetra.work.sdk.aichat.remote.websocket.WsNetworkMonitor
import com.galnetra.work.sdk.aichat.remote.workspace.FilePreviewController
import com.galnetra.work.sdk.aichat.remote.workspace.RcWorkspaceClient
import com.galnetra.work.sdk.aichat.ws.seq.PendingPullController
import com.galnetra.work.sdk.aichat.ws.seq.SeqGate
import com.galnetra.work.sdk.aichat.ws.seq.SeqState
import com.alibaba.fastjson.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import unnamed.RemoteChannel
import unnamed.RequestTracker

class RemoteControlManager {

    @Volatile
    private var connectJob: Job? = null
    private var connectionCycleId: String? = null
    @Volatile
    private var prepareJob: Job? = null
    @Volatile
    private var readyWaitJob: Job? = null
    @Volatile
    private var keepAliveJob: Job? = null
    @Volatile
    private var statusPollJob: Job? = null
    @Volatile
    private var pendingSessionId: String? = null
    @Volatile
    private var sandboxStatus: VpsSandboxStatus? = null
    private var lastKeepAliveAt: Long = 0L
    private var targetDeviceId: Long? = null
    private var targetDeviceUtdid: String? = null
    @Volatile
    private var pcVersion: String? = null
    private var onConnected: (() -> Unit)? = null
    private var onDisconnected: (() -> Unit)? = null
    private var onReady: (() -> Unit)? = null
    private var onSandboxStatusChanged: ((VpsSandboxStatus) -> Unit)? = null
    private var workspaceRoot: String? = null
    private var workspace: AccioWorkSpaceVO? = null
    private var workspaceId: String? = null
    @Volatile
    private var readySource: String? = null

    private val linkType: RcLinkType
    private val requestSeq: AtomicLong
    private val pairingService: RcPairingService
    private val remoteChannel: RemoteChannel
    private val seqState: SeqState
    private val requestTracker: RequestTracker
    private val seqGate: SeqGate
    private val scope: CoroutineScope
    private val connectionGeneration: AtomicLong
    private val readyTerminalSnapshot: AtomicReference<VpsReadyTerminalSnapshot>
    private val pendingReadyCallback: AtomicReference<() -> Unit>
    private val networkListener: WsNetworkMonitor.Listener
    val recoveryState: StateFlow<VpsRecoveryState>
    private val sandboxObservation: AtomicReference<VpsSandboxObservation>
    private val sandboxStatusVersion: AtomicLong
    private val readyCheckId: AtomicLong
    private var currentStage: String
    private var lastTrigger: String
    private var lastReasonCode: String
    private val started: AtomicBoolean
    private val stateLock: Any
    private val isReady: MutableStateFlow<Boolean>

    val workspaceClient: RcWorkspaceClient by lazy {
        RcWorkspaceClient()
    }

    val filePreviewController: FilePreviewController by lazy {
        // First access also creates workspaceClient, which this controller depends on.
        FilePreviewController(linkType, workspaceClient, this::readWorkspaceFile)
    }

    /**
     * Created on first use; pull, seq lookup and pending checks all route back through this
     * manager, and its actions run via dispatchAction.
     */
    val pendingPull: PendingPullController by lazy {
        PendingPullController(
            recoveryScheduler,
            { requestId: String -> pullPendingMessages(requestId) },
            { requestId: String -> lastSeqOf(requestId) },
            { requestId: String -> isRequestPending(requestId) },
            { action: () -> Unit -> dispatchAction(action) },
            scope
        )
    }

    /**
     * EMPTY is one shared instance with both fields null.
     */
    class ParsedFrame(val json: JSONObject?, val rawJson: String?) {
        companion object {
            val EMPTY = ParsedFrame(null, null)
        }
    }

    /**
     * A result is either a device session or a skip carrying its reason and the error.
     */
    sealed class Outcome {
        class DeviceSession(val deviceId: Long, val sessionId: String) : Outcome()
        class Skipped(val skipReason: String, val error: RemoteCommandException) : Outcome()
    }

    private fun onSandboxStatusMessage(message: WsMessage.SandboxStatusUpdate) {
        // Sandbox status updates are ignored on non-VPS links.
        if (linkType == RcLinkType.VPS) {
            applySandboxStatus(message.payload.status, "websocket", false, message.payload.sessionId)
        }
    }

    private fun onSocketConnected() {
        if (linkType == RcLinkType.VPS) {
            // Transport is marked ready before the session, and keep-alive starts only after both.
            markTransportReady("websocket")
            markSessionReady("websocket")
            startKeepAlive()
        }
    }

    private fun onPullCancelled(requestId: String) {
        // A cancelled pull also drops the gap-recovery state, so the request is no longer tracked
        // by either controller.
        pendingPull.cancel(requestId)
        gapRecoveryController.clearRequest(requestId)
    }

    private fun onRequestStateChanged(requestId: String, active: Boolean) {
        gapRecoveryController.updateRequestState(requestId, active)
    }

    // 优先取 payload，缺失时回退到 data
    private fun onSpaceSnapshotFrame(frame: JSONObject) {
        val payload = frame.getJSONObject("payload")
        // The last argument is true only on VPS links.
        applySpaceSnapshot(payload ?: frame.getJSONObject("data"), false, null, linkType == RcLinkType.VPS)
    }

    private fun onRequestFinished(requestId: String, finalSeq: Int) {
        // Pull and gap state for the request are cleared before the stream is reported finished.
        pendingPull.complete(requestId)
        gapRecoveryController.clearRequest(requestId)
        onStreamFinished(requestId, finalSeq)
    }

    private fun resetSeqControllers() {
        gapRecoveryController.reset()
        pendingPull.reset()
    }

    private fun onSeqGap(requestId: String, seq: Int) {
        // A gap seen while disconnected is dropped here, not queued for later.
        if (isConnected()) {
            pendingPull.schedule(requestId, seq)
        }
    }

    private fun isTrackedRequest(requestId: String): Boolean {
        return requestTracker.isTracked(requestId)
    }

    // 未完成时释放本次 ready 检查占位
    private fun onReadyCheckDone(checkId: Long, completed: Boolean) {
        if (!completed) {
            // Clearing only when the slot still holds this checkId leaves any newer check's id in
            // place; a completed check keeps its id.
            readyCheckId.compareAndSet(checkId, -1L)
        }
    }

    // 两个时间戳都有效时返回差值
    private fun elapsedBetween(end: Long, start: Long): Long? {
        // Zero or negative stamps count as unset, so end 1500 and start 1200 give 300, while start
        // 0 gives null. The difference is not clamped: end 1200 and start 1500 give -300.
        if (end > 0L && start > 0L) {
            return end - start
        }
        return null
    }

    // trace 属于当前连接周期，且 session 未定或一致时视为匹配
    private fun matchesReadyTrace(cycleId: String?, sessionId: String?, trace: VpsReadyTrace): Boolean {
        // A null cycleId never matches, even when the trace's cycle id is also null; the
        // "PENDING_INIT" session is accepted like a blank one.
        if (cycleId != null && trace.connectionCycleId == cycleId) {
            val traceSessionId = trace.sessionId
            if (traceSessionId.isNullOrBlank() || trace.sessionId == "PENDING_INIT" ||
                trace.sessionId == sessionId
            ) {
                return true
            }
        }
        return false
    }

    companion object {
        const val REASON_CYCLE_ID_MISMATCH = "cycle_id_mismatch"
        const val REASON_PREPARE_REQUEST_ID_MISMATCH = "prepare_request_id_mismatch"
        const val STAGE_PREPARE_SESSION = "prepare_session"
        const val STAGE_WS_CONNECT = "ws_connect"
        const val STAGE_SANDBOX_WARMING = "sandbox_warming"
        const val CONFIG_NAMESPACE = "accio_remote_control"
        const val CONFIG_KEY_KEEP_ALIVE_INTERVAL_SECONDS = "vps_keep_alive_interval_seconds"
    }
}
