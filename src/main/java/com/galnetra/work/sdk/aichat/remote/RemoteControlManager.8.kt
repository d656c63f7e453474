package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.command.RcPairingService
import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.AccioWorkSpaceVO
import com.galnetra.work.sdk.aichat.remote.model.PcCapability
import com.galnetra.work.sdk.aichat.remote.model.RcConnectionToken
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.model.VpsSessionStatus
import com.galnetra.work.sdk.aichat.remote.websocket.WsClient
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.sdk.aichat.remote.websocket.WsNetworkMonitor
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowRegistry
import com.alibaba.fastjson.JSONObject
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.DplLogger
import unnamed.TargetChangeChecker
import unnamed.WsUrlBuilder

/**
 * Drives the remote-control link to one target device: tracks the current target and connection
 * cycle, prepares tokens and session ids for the socket client, and drops results that belong to
 * an earlier target.
 */
class RemoteControlManager(
    val linkType: RcLinkType,
    private val scope: CoroutineScope
) {
    private val LOG_TAG: String = BuildConfig.DPL_LOG_PREFIX + "RemoteControlManager"
    private val wsClient: WsClient = aichatComponent.getWsClient()
    /**
     * Looked up from aichatComponent on every access rather than held like wsClient.
     */
    private val pairingService: RcPairingService get() = aichatComponent.getRcPairingService()
    /**
     * Compared with the epoch passed to connectPcOnMain; a changed value means the token result is
     * stale and is dropped.
     */
    private val requestCounter: AtomicLong = AtomicLong(0L)
    private val seqWindowRegistry = SeqWindowRegistry { msg -> DplLogger.logVerbose(LOG_TAG, msg) }

    @Volatile
    private var bindingSessionId: String? = null

    private var sessionJob: Job? = null

    @Volatile
    private var connectJob: Job? = null

    /** 每个 targetDevice 的连接周期标识，用于判断 targetDeviceId 是否发生变化。 */
    private var connectionCycleId: String? = null
    private var snapshotListener: ((RemoteSpaceSnapshot) -> Unit)? = null

    @Volatile
    private var sandboxStatus: VpsSandboxStatus? = null

    @Volatile
    private var spaceSnapshot: RemoteSpaceSnapshot? = null
    private var retryAction: (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null
    private var lastCycleId: String? = null
    /** 最近一次被 connect 入口接纳的 targetDeviceId。 */
    private var targetDeviceId: String? = null
    private var workSpace: AccioWorkSpaceVO? = null
    private val vpsSessionService: VpsSessionService = aichatComponent.getVpsSessionService()
    private var pcVersion: String = ""
    private var lastKeepAliveAt: Long = 0L
    private var activeConversationId: String? = null

    companion object {
        const val CHANNEL_WEBSOCKET = "websocket"
        const val RESULT_FAIL = "fail"
        const val SANDBOX_WARMING = "sandbox_warming"
        const val KEY_VPS_KEEP_ALIVE_INTERVAL_SECONDS = "vps_keep_alive_interval_seconds"
        const val TIMEOUT_LONG_MS = 15_000L
        const val TIMEOUT_SHORT_MS = 8_000L
        private val LOCK = Any()
    }

    /** 解析后的 WebSocket 消息：JSON 对象及原始文本。 */
    class ParsedWsMessage(
        val json: JSONObject?,
        val rawJson: String?
    ) {
        companion object {
            /**
             * Shared instance with neither a JSON object nor raw text.
             */
            val EMPTY = ParsedWsMessage(null, null)
        }
    }

    /** VPS 会话解析结果：跳过（附原因与错误）或可用（设备 ID 与会话 ID）。 */
    sealed class VpsSessionResolution {
        class Skip(
            val skipReason: String,
            val error: RemoteCommandException
        ) : VpsSessionResolution()

        class Ready(
            val deviceId: Long,
            val sessionId: String
        ) : VpsSessionResolution()
    }

    suspend fun readWorkspaceFile(
        workspaceRoot: String,
        path: String,
        maxBytes: Int,
    ): Result<RemoteCommandResponse> {
        // Uses 30 s, twice TIMEOUT_LONG_MS.
        return sendCommand(
            event = "workspace.file.read",
            params = mapOf(
                "workspaceRoot" to workspaceRoot,
                "path" to path,
                "maxBytes" to maxBytes,
            ),
            timeout = 30_000L,
        )
    }

    /**
     * pcVersion is empty until a connect has set it, so the answer follows the most recently
     * accepted target.
     */
    fun isMessageListSupported(): Boolean {
        return PcCapability.supportsMessageListRequestState(linkType, pcVersion)
    }

    private fun connectPcOnMain(
        targetDeviceId: Long,
        targetDeviceUtdid: String?,
        trigger: String,
        initialConnectionToken: RcConnectionToken,
        pcVersion: String?,
        epoch: Long
    ) {
        val targetIdStr = targetDeviceId.toString()
        val targetChanged = TargetChangeChecker.hasTargetChanged(connectionCycleId, targetIdStr)

        if (targetChanged) {
            DplLogger.logVerbose(
                LOG_TAG, "[RC_FLOW][Manager] connect_with_token_target_changed previous=${this.targetDeviceId ?: ""} next=$targetIdStr " +
                    "ws=${wsClient.connectionState.value}"
            )
            // On a target change the running attempt is cancelled and the client told before the
            // cycle id and target are overwritten, so the old attempt cannot connect to the new
            // device.
            connectJob?.cancel()
            connectJob = null
            wsClient.onTargetChanged()
        }

        connectionCycleId = targetIdStr
        updateTargetDeviceId(targetIdStr)
        // Passes whether the target changed along with the new version; a null version is stored
        // as an empty string.
        updatePcVersion(pcVersion.orEmpty(), targetChanged)
        wsClient.setTrackingDeviceId(this.targetDeviceId)
        wsClient.setDeviceUtdid(targetDeviceUtdid)
        DplLogger.logInfo(
            LOG_TAG,
                "[RC_FLOW][Manager] connect_with_token_start targetDeviceId=$targetDeviceId targetDeviceUtdid=${targetDeviceUtdid.orEmpty()} " +
                "pcVersion=${this.pcVersion.ifEmpty { "none" }} ws=${wsClient.connectionState.value} " +
                "currentAppDeviceId=${wsClient.currentAppDeviceId.orEmpty()}"
        )
        // Runs before each socket (re)connect. A stopped client fails with SESSION_KICKED and an
        // unusable network with NETWORK_ERROR, before any session or token request is made.
        wsClient.setPrepareAction {
            if (wsClient.isStoppedFlag) {
                throw RemoteCommandException(RemoteErrorCode.SESSION_KICKED)
            }
            if (!WsNetworkMonitor.isNetworkUsable()) {
                throw RemoteCommandException(RemoteErrorCode.NETWORK_ERROR)
            }
            val sessionId = resolveSessionId()
            val tok = pairingService.getConnectionToken(targetDeviceId).getOrThrow()
            wsClient.setCurrentAppDeviceId(tok.deviceId.toString())
            // Yields the URL paired with the session id it was built from.
            WsUrlBuilder.buildRcWsUrl(tok.connectionToken, sessionId) to sessionId
        }
        startMessageObserving()

        val wsState = wsClient.connectionState.value
        // Only one connect attempt at a time: skip when a job is still running or the socket is
        // already connected, connecting or reconnecting.
        if (connectJob?.isActive == true) return
        if (wsState is WsConnectionState.Connected) return
        if (wsState is WsConnectionState.Connecting) return
        if (wsState is WsConnectionState.Reconnecting) return
        // The job is created lazily and stored in connectJob before start(), so a second call that
        // arrives before the body runs already sees an active job and returns early.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            if (isRequestTracked("connect_pc_token")) return@launch
            // The token is fetched on the main dispatcher; the result is checked for staleness
            // after returning.
            val (ts, tokenResult) = withContext(Dispatchers.Main) {
                connectPcOnMainJob(
                    initialConnectionToken = initialConnectionToken,
                    hintDeviceId = targetDeviceId,
                )
            }
            // Stops here if this job was cancelled while the token was fetched, e.g. by a target
            // change.
            coroutineContext.ensureActive()
            // 取 token 期间连接周期或目标设备已变化时，丢弃本次结果
            if (requestCounter.get() != epoch
                || connectionCycleId != targetIdStr
                || this@RemoteControlManager.targetDeviceId != targetIdStr
            ) {
                return@launch
            }

            tokenResult.onSuccess { freshToken ->
                wsClient.setCurrentAppDeviceId(freshToken.deviceId.toString())
                val wsUrl = WsUrlBuilder.buildRcWsUrl(freshToken.connectionToken, ts)
                RemoteEventReporter.reportFirstFrame(
                    linkType = linkType,
                    targetDeviceId = targetDeviceId.toString(),
                    trigger = trigger,
                )
                wsClient.connect(wsUrl, ts)
            }.onFailure { error ->
                val rc = error as? RemoteCommandException
                RemoteEventReporter.reportTokenFailure(
                    linkType = linkType,
                    targetDeviceId = targetDeviceId.toString(),
                    errorCode = rc?.errorCode,
                    message = error.message,
                )
                DplLogger.logError(
                    LOG_TAG,
                        "[RC_FLOW][Manager] connect_with_token_token_failed targetDeviceId=$targetDeviceId errorCode=${rc?.errorCode ?: ""} " +
                        "retryAfter=${rc?.retryAfterSeconds ?: 0L} message=${error.message.orEmpty()}\n${error.stackTraceToString()}"
                )
                // Falls back to a fixed text when the error has no message.
                val message = error.message ?: "Fetch connection token failed"
                // Failures that are not RemoteCommandException carry no code and are marked
                // NETWORK_ERROR.
                val markCode = rc?.errorCode?.let { RemoteErrorCode.fromCode(it) } ?: RemoteErrorCode.NETWORK_ERROR
                wsClient.markPrepareFailed(message, markCode)
            }
        }.also { connectJob = it }
        job.start()
    }

    suspend fun getVpsSessionStatus(
        triggerRecoveryOnOffline: Boolean
    ): Result<VpsSessionStatus> {
        return queryVpsSessionStatus(triggerRecoveryOnOffline)
    }

    fun subscribeToConversation(conversationId: String): Boolean {
        return subscribeConversation(conversationId, subscribe = false)
    }

}
