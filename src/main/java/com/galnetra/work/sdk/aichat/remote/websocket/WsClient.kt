/*
 * Keeps one OkHttp WebSocket open for a single link type. It turns incoming frames into typed
 * messages on messageFlow and connection changes into connectionState. Both connect and the
 * reconnect coroutine end in doConnect. The listener that doConnect installs hops onto the
 * main-thread scope and ignores any socket that is no longer the current one, compared by
 * reference. Closes, failures and bad requests go through requestAutoReconnect, which either
 * schedules a backoff attempt that may first fetch fresh credentials through prepareAction, or
 * settles the state as Disconnected or Failed. The closing and reconnectSuppressed flags gate
 * every reconnect path, and destroy must be the last call because it cancels the scope.
 */
package com.galnetra.work.sdk.aichat.remote.websocket

import android.os.SystemClock
import com.galnetra.work.sdk.aichat.model.Attachment
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.intl.android.mtop.SourcingInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import unnamed.WsReconnectCredentialResolver
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import java.net.URI
import java.util.concurrent.TimeUnit
import unnamed.AgentCatalogChangedPayload
import unnamed.DplLogger
import okhttp3.OkHttpClient as HttpClient2
import okhttp3.Request as HttpRequest
import okhttp3.Response
import unnamed.NetworkState
import unnamed.SdkConstants
import okhttp3.WebSocketListener as WebSocketEventListener
import unnamed.WsFrameTelemetry
import unnamed.WsAutoReconnectPolicy
import unnamed.WsNetworkReviveDecider
import unnamed.WsPrepareFailurePolicy
import kotlin.math.pow

/**
 * WebSocket client for Accio Work remote control messaging.
 *
 * Manages WebSocket lifecycle: connect, heartbeat, auto-reconnect with exponential backoff.
 * Used for both PC and VPS links.
 */
class WsClient(
    private val linkType: RcLinkType,
    private val okHttpClient: HttpClient2 = buildDefaultClient(),
) {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others. Main.immediate
     * runs a launch made on the main thread at once, up to its first suspension, while launches
     * from OkHttp callback threads are posted to main. Most mutable fields are therefore touched
     * on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Starts as Disconnected and is always replaced as a whole value. Because a StateFlow keeps
     * only the latest value, a slow observer may never see a short-lived state such as Connecting.
     */
    private val _connectionState = MutableStateFlow<WsConnectionState>(WsConnectionState.Disconnected)
    /** Current connection state. */
    val connectionState: StateFlow<WsConnectionState> = _connectionState.asStateFlow()

    /**
     * Has no replay and a fixed extra buffer, so tryEmit in onMessage never suspends. It returns
     * false, and that message is dropped, once the buffer is full while subscribers lag behind.
     * With no subscribers at all, emitted messages are not kept.
     */
    private val _messageFlow = MutableSharedFlow<WsMessage>(
        extraBufferCapacity = OUTBOUND_BUFFER_CAPACITY,
    )
    /** Parsed incoming messages from the WebSocket. */
    val messageFlow: SharedFlow<WsMessage> = _messageFlow.asSharedFlow()

    /**
     * The provider lambdas run each time an event is logged, so every record carries the ids
     * current at that moment. connectedTimestamp is reported as null until a server "connected"
     * frame has set it above zero.
     */
    private val eventLogger = WsFrameTelemetry(
        linkType = linkType,
        trackingDeviceIdProvider = { trackingDeviceId },
        regionProvider = {
            mapOf(
                "connectionCycleId" to connectionCycleId,
                "prepareRequestId" to prepareRequestId,
                "vpsSessionId" to vpsSessionId,
                "connectedTimestamp" to connectedTimestamp.takeIf { it > 0L },
            )
        },
    )

    /**
     * Routes the monitor's network-restored signal to onNetworkRevived. It is registered in init
     * and removed only by destroy.
     */
    private val networkMonitorListener = WsNetworkMonitor.Listener { onNetworkRevived() }

    init {
        WsNetworkMonitor.addListener(networkMonitorListener)
    }

    /** Callback for raw JSON messages (used for event subscription filtering). */
    var jsonMessageListener: ((JSONObject) -> Unit)? = null

    /** Callback for JSON frames that should bypass typed parser fallback handling. */
    var jsonFallbackListener: ((JSONObject) -> Unit)? = null

    /** VPS-only callback for authoritative `sandbox.status_changed(status=active)` notifications. */
    var sandboxActiveListener: ((WsMessage.SandboxStatusChanged) -> Unit)? = null

    /** Callback for agent catalog change notifications. */
    var agentCatalogChangedListener: ((AgentCatalogChangedPayload) -> Unit)? = null

    /** Callback for when the WebSocket connection is successfully opened. */
    var openListener: (() -> Unit)? = null

    /** Device UTDID used for control-message device filtering. */
    var deviceUtdid: String? = null

    /** Current app-level device ID for target-device filtering. Null means no valid device ID is set. */
    var currentAppDeviceId: String? = null

    /** 网络恢复裁决时的附加连接中信号，与 connecting 合并判断。 */
    var networkAvailabilityCheck: (() -> Boolean)? = null

    /** 防重入：connect 调用已排队但 scope.launch 尚未执行时为 true。 */
    @Volatile private var connecting = false

    /** 为 true 时禁止自动重连（显式断开、切换 target、prepare 失败等）。 */
    @Volatile private var closing = false
    /** 会话被踢后为 true，connect 与自动重连均被拒绝。 */
    @Volatile var reconnectSuppressed: Boolean = false
        /**
         * Only session-kick handling sets this to true, and only clearFlags or
         * clearReconnectSuppressed set it back to false.
         */
        private set
    /**
     * Counts attempts in the current reconnect run. scheduleReconnect increments it before
     * checking the limit. connect, network revival and a successful open reset it to 0. A non-zero
     * value makes doConnect publish Reconnecting instead of Connecting.
     */
    private var reconnectAttempts = 0
    /**
     * Holds the server timestamp from the latest "connected" frame and is zeroed by every
     * doConnect. getControlIgnoreReason uses it as the baseline for rejecting control events older
     * than the current connection.
     */
    private var connectedTimestamp: Long = 0L
    /** 重连协程正在获取连接凭证时为 true。 */
    @Volatile private var revivePending: Boolean = false
    /**
     * Holds the elapsedRealtime of the last network-triggered reconnect. Zero means none in this
     * cycle, and the decider then receives a null age.
     */
    private var lastReviveAt: Long = 0L
    /**
     * Counts network-triggered reconnects in this cycle and is handed to the decider. connect,
     * onTargetChanged and the internal onOpen reset it.
     */
    private var reviveCount = 0


    /** 由 host 提供，重连时获取新的 (url, token)。 */
    var prepareAction: (suspend () -> Pair<String, String>?)? = null

    /** 当前连接 URL。同地址同 token 且连接活跃时重复 connect() 被忽略。 */
    private var connectUrl: String? = null
    /** 当前连接的 access token。与 connectUrl 一起用于幂等 + 切换判定。 */
    private var accessToken: String? = null

    /** 当前 WebSocket。 */
    @Volatile private var webSocket: WebSocket? = null
    /**
     * Holds at most one heartbeat loop, because startHeartbeat cancels the previous job before
     * launching a new one.
     */
    private var heartbeatJob: Job? = null
    /**
     * Holds the pending reconnect coroutine. A non-null value also counts as active work in
     * connect's same-target check. cancelReconnect clears it together with revivePending.
     */
    private var reconnectJob: Job? = null

    /**
     * Set at the start of each doConnect. It is the base for both the connect cost reported on
     * open and the fail cost reported on failure.
     */
    private var connectStartedAt = 0L
    /**
     * Set when a socket opens. Zero means no open session. Each path that reports a session
     * duration resets it, so a session's duration is reported only once.
     */
    private var sessionStartMs = 0L
    /**
     * Set only on attempt 1 of a run, so the reconnect-success duration spans every attempt of
     * that run, not just the last one.
     */
    private var reconnectStartedAt = 0L
    /**
     * Environment snapshot captured at each doConnect start. It is passed as envAtStart only in
     * the request-build failure report.
     */
    private var backendClient: RemoteEventReporter.RcEnvSnapshot? = null
    /**
     * Copied from connectionCycleId at doConnect. buildFailedState uses it so a Failed state names
     * the attempt that failed, even if the public id changed afterwards.
     */
    private var connectionCycleSnapshot: String? = null
    /**
     * Copied from prepareRequestId at doConnect, for the same reason as the cycle snapshot.
     */
    private var prepareRequestSnapshot: String? = null
    /**
     * Used in event reports, in logs, and as one of the local ids that control-message filtering
     * compares against.
     */
    var trackingDeviceId: String? = null
    /**
     * Read at report time and copied into the snapshot at each doConnect. For VPS links, it is
     * also added to the handshake URL as a query parameter.
     */
    var connectionCycleId: String? = null
    /** 当前 prepare 请求 ID。 */
    @Volatile var prepareRequestId: String? = null
    /**
     * Passed as sessionId in every RemoteEventReporter call made here.
     */
    var vpsSessionId: String? = null
    /**
     * Called for each control frame that getControlIgnoreReason rejects, after the frame is
     * recorded and before onMessage returns without emitting it.
     */
    var ignoredMessageListener: ((WsMessage, WsControlIgnoreReason) -> Unit)? = null
    /**
     * Polled on every heartbeat tick. A non-null id switches the frame to the ping-payload form.
     */
    var heartbeatIdProvider: (() -> String?)? = null

    /**
     * App 切后台。
     *
     * 仅取消进行中的自动重连（握手 / 凭证获取 / 退避）并回到 Disconnected；其余状态保持不变，只记录日志。
     */
    fun onAppBackground() {
        // Launched so the check and the teardown run on main, in order with the listener callbacks
        // that also launch there.
        scope.launch {
            val state = _connectionState.value
            // Only a Reconnecting state is acted on. Every other state is logged with a label and
            // left unchanged.
            if (state !is WsConnectionState.Reconnecting) {
                val action = when (state) {
                    is WsConnectionState.Connected -> "keep_connected"
                    is WsConnectionState.Connecting -> "keep_initial_connecting"
                    is WsConnectionState.Disconnected -> "no_active_connection"
                    is WsConnectionState.Failed -> "keep_failed"
                    is WsConnectionState.Reconnecting -> error("handled above")
                }
                DplLogger.logVerbose(
                    TAG,
                    "[WS_LIFECYCLE] app_background " +
                        "action=$action state=$state " +
                        "trackingDeviceId=${trackingDeviceId.orEmpty()}"
                )
                return@launch
            }

            // The stage is inferred in priority order. A socket reference during Reconnecting
            // means a handshake is open. Otherwise, revivePending means prepareAction is running.
            // Otherwise, the coroutine is waiting in its backoff delay.
            val stage = when {
                webSocket != null -> "handshake"
                revivePending -> "credential_fetch"
                else -> "backoff"
            }
            // Reconnecting carries the attempt number, so the cancellation event reports which
            // attempt was abandoned.
            val attempt = state.attempt
            val socket = webSocket
            // Clearing the reference before cancelling makes later callbacks from this socket fail
            // the identity check, so the cancellation cannot start another reconnect.
            // reconnectAttempts is not reset here.
            webSocket = null
            cancelReconnect()
            socket?.cancel()
            _connectionState.value = WsConnectionState.Disconnected
            eventLogger.logEvent(
                event = "auto_reconnect_cancelled",
                attempt = attempt,
                detailMap = mapOf(
                    "reason" to "app_enter_background",
                    "stage" to stage,
                ),
            )
            // The logged stage and attempt come from before the teardown, so they describe what
            // was interrupted.
            DplLogger.logVerbose(
                TAG,
                "[RC_FLOW][WsClient] auto_reconnect_cancelled " +
                    "reason=app_enter_background stage=$stage attempt=$attempt " +
                    "trackingDeviceId=${trackingDeviceId.orEmpty()}"
            )
        }
    }

    /**
     * 网络恢复：App 在后台时忽略；否则由 WsNetworkReviveDecider 裁决是否立即重连。
     *
     * 立即重连时 reconnectAttempts 归零，必要时先取消陈旧握手。
     */
    fun onNetworkRevived() {
        scope.launch {
            // When NetworkState reports the network unusable, the revive is only logged, under the
            // reason app_background, and nothing else changes.
            if (!NetworkState.isUsable()) {
                eventLogger.logEvent(
                    event = "network_revive_ignored",
                    detailMap = mapOf(
                        "reason" to "app_background",
                        "wsState" to _connectionState.value::class.simpleName,
                    ),
                )
                return@launch
            }
            val now = SystemClock.elapsedRealtime()
            val isConnected = _connectionState.value is WsConnectionState.Connected
            // closing and reconnectSuppressed are merged into one flag for the decider, just as
            // requestAutoReconnect does.
            val stoppedReconnect = closing || reconnectSuppressed
            val hasTargetCredentials = connectUrl != null && accessToken != null
            // The handshake age is set only while a socket exists but the state is not Connected.
            // For example, a socket created 12000 ms ago that is still handshaking gives 12000.
            // Otherwise it is null.
            val handshakeAgeMs = if (webSocket != null && !isConnected) now - connectStartedAt else null
            val credentialFetchActive = revivePending
            // connecting covers a connect() call whose coroutine has not run yet. The host
            // callback adds its own in-flight signal, and a null callback counts as false.
            val connectInFlight = connecting || networkAvailabilityCheck?.invoke() == true
            // Null before the first revive in this cycle. Otherwise it is the time since the last
            // one.
            val reviveAgeMs = lastReviveAt.takeIf { it > 0L }?.let { now - it }

            val decision = WsNetworkReviveDecider.decide(
                intentionalClose = stoppedReconnect,
                hasReconnectTarget = hasTargetCredentials,
                isConnected = isConnected,
                handshakeElapsedMs = handshakeAgeMs,
                credentialFetchInFlight = credentialFetchActive,
                connectOperationInFlight = connectInFlight,
                lastTriggerElapsedMs = reviveAgeMs,
                reviveCountThisCycle = reviveCount,
            )
            // Only RECONNECT_NOW and its stale-handshake variant go on. Every other decision
            // returns without touching any state.
            val staleHandshakeCancelled =
                decision == WsNetworkReviveDecision.RECONNECT_NOW_CANCEL_STALE_HANDSHAKE
            if (decision != WsNetworkReviveDecision.RECONNECT_NOW && !staleHandshakeCancelled) {
                return@launch
            }
            // Recorded before reconnecting, so the next revive sees this trigger's age and the
            // raised count.
            lastReviveAt = now
            reviveCount += 1
            val previousAttempt = reconnectAttempts
            DplLogger.logInfo(
                TAG,
                "[RC_FLOW][WsClient] network_revive_reconnect_now " +
                    "trackingDeviceId=${trackingDeviceId.orEmpty()} " +
                    "currentAppDeviceId=${currentAppDeviceId.orEmpty()} previousAttempt=$previousAttempt " +
                    "reviveCount=$reviveCount " +
                    "state=${_connectionState.value}"
            )
            eventLogger.logEvent(
                event = "network_revive_reconnect",
                attempt = previousAttempt.takeIf { it > 0 },
                detailMap = mapOf(
                    "previousAttempt" to previousAttempt,
                    "cancelStaleHandshake" to staleHandshakeCancelled,
                    "reviveCount" to reviveCount,
                ),
            )
            // The stale socket's reference is cleared before cancel, so its failure callback is
            // ignored instead of scheduling a second reconnect.
            if (staleHandshakeCancelled) {
                val socket = webSocket
                webSocket = null
                DplLogger.logInfo(
                    TAG,
                    "[RC_FLOW][WsClient] network_revive_cancel_stale_handshake " +
                        "trackingDeviceId=${trackingDeviceId.orEmpty()} " +
                        "elapsedMs=${now - connectStartedAt}"
                )
                socket?.cancel()
            }
            // Resetting makes scheduleReconnect count this as attempt 1 and restart
            // reconnectStartedAt. For example, after 9 failed attempts, the immediate retry is
            // reported as attempt 1 and the 15-attempt limit starts over.
            reconnectAttempts = 0
            requestAutoReconnect(
                trigger = WsReconnectTrigger.NETWORK_REVIVED,
                immediate = true,
            )
        }
    }

    /**
     * 自动重连入口：先由 WsAutoReconnectPolicy 裁决，再按结果安排重连或回到 Disconnected。
     */
    fun requestAutoReconnect(
        trigger: WsReconnectTrigger,
        immediate: Boolean = false,
        onDecided: (WsAutoReconnectResult) -> Unit = {},
    ): WsAutoReconnectResult {
        // The state is captured before the policy runs, so the suppression log shows the state as
        // it was before being forced to Disconnected.
        val stateSnapshot = _connectionState.value
        // The policy sees only two inputs: whether reconnect has been stopped (closing or kicked),
        // and whether the network is usable.
        val result = WsAutoReconnectPolicy.decide(
            reconnectSuppressed = closing || reconnectSuppressed,
            networkUsable = NetworkState.isUsable(),
        )
        // onDecided runs before the result is acted on. This lets handleOnClosed and
        // handleOnFailure log their event with willReconnect before the Reconnecting state and the
        // reconnect_scheduled event appear.
        onDecided(result)
        when (result) {
            WsAutoReconnectResult.SCHEDULED -> scheduleReconnect(immediate = immediate)
            // Nothing changes here. Callers such as doConnect, handleOnClosed and handleOnFailure
            // check this result and set Failed or Disconnected themselves.
            WsAutoReconnectResult.REJECTED_INTENTIONAL -> Unit
            WsAutoReconnectResult.SUPPRESSED_BACKGROUND -> {
                // Moves to idle without resetting reconnectAttempts, so a later reconnect
                // continues the same count.
                _connectionState.value = WsConnectionState.Disconnected
                eventLogger.logEvent(
                    event = "auto_reconnect_suppressed",
                    attempt = reconnectAttempts.takeIf { it > 0 },
                    detailMap = mapOf(
                        "trigger" to trigger.name.lowercase(),
                        "reason" to "app_background",
                        "wsState" to stateSnapshot::class.simpleName,
                    ),
                )
                DplLogger.logVerbose(
                    TAG,
                    "[RC_FLOW][WsClient] " +
                        "auto_reconnect_suppressed trigger=${trigger.name.lowercase()} " +
                        "reason=app_background " +
                        "state=$stateSnapshot attempt=$reconnectAttempts " +
                        "trackingDeviceId=${trackingDeviceId.orEmpty()}"
                )
            }
        }
        return result
    }

    /**
     * 切换 target：停止当前连接并清空连接快照，回到 Disconnected。
     */
    fun onTargetChanged() {
        // Set first, so any reconnect coroutine or callback that reads it afterwards stops. Unlike
        // disconnect, this runs synchronously on the caller's thread.
        closing = true
        cancelReconnect()
        cancelHeartbeat()
        // Dropping the provider means a later reconnect cannot fetch credentials for the old
        // target until the host sets prepareAction again.
        prepareAction = null
        connectUrl = null
        accessToken = null
        currentAppDeviceId = null
        connectionCycleSnapshot = null
        prepareRequestSnapshot = null
        lastReviveAt = 0L
        reviveCount = 0
        connectedTimestamp = 0L
        sessionStartMs = 0L

        // Closes with the normal code and clears the reference. The later onClosed for this socket
        // then fails the identity check and cannot schedule a reconnect.
        webSocket?.close(NORMAL_CLOSE_CODE, "Target changed")
        webSocket = null
        eventLogger.logEvent(
            event = "disconnected",
            detailMap = mapOf("reason" to "target_changed"),
        )
        _connectionState.value = WsConnectionState.Disconnected
    }

    /**
     * 安排一次带退避的重连；超过最大次数则进入 Failed。
     */
    fun scheduleReconnect(immediate: Boolean = false) {
        // No attempt is counted while reconnect is stopped.
        if (closing || reconnectSuppressed) return
        // Only one pending reconnect may exist, so any earlier job is cancelled before this
        // attempt is counted.
        cancelReconnect()
        // Incremented before the limit check. With a limit of 15, the 16th call takes the failure
        // branch and reports 15 as the attempts made.
        reconnectAttempts += 1
        if (reconnectAttempts == 1) {
            // The run's start time is kept across later attempts so the success report can measure
            // the whole run.
            reconnectStartedAt = SystemClock.elapsedRealtime()
        }
        // Past the limit, no coroutine is launched and the state becomes Failed with the doConnect
        // snapshots. Further calls keep landing here until connect, a network revive or an open
        // resets the counter.
        if (reconnectAttempts > MAX_RECONNECT_ATTEMPTS) {
            RemoteEventReporter.reportReconnectFail(
                linkType = linkType,
                deviceId = trackingDeviceId,
                maxAttempts = reconnectAttempts - 1,
                connectionCycleId = connectionCycleId,
                prepareRequestId = prepareRequestId,
                sessionId = vpsSessionId,
            )
            val maxAttemptsError = RemoteErrorCode.MAX_RECONNECT_EXCEEDED
            _connectionState.value = buildFailedState(
                reason = "Max reconnect attempts reached",
                errorCode = maxAttemptsError,
            )
            eventLogger.logEvent(
                event = "failed",
                attempt = reconnectAttempts - 1,
                errorCode = maxAttemptsError.code,
                errorMessage = "Max reconnect attempts reached",
            )
            DplLogger.logError(
                TAG,
                "[RC_FLOW][WsClient] reconnect_failed_max_attempts " +
                    "trackingDeviceId=${trackingDeviceId.orEmpty()} " +
                    "maxAttempts=${reconnectAttempts - 1}"
            )
            return
        }
        // Set before the coroutine starts, so observers see Reconnecting during the backoff wait
        // as well as the handshake.
        _connectionState.value = WsConnectionState.Reconnecting(attempt = reconnectAttempts)
        eventLogger.logEvent(
            event = "reconnect_scheduled",
            attempt = reconnectAttempts,
        )
        RemoteEventReporter.reportReconnect(
            linkType = linkType,
            deviceId = trackingDeviceId,
            attempt = reconnectAttempts,
            connectionCycleId = connectionCycleId,
            prepareRequestId = prepareRequestId,
            sessionId = vpsSessionId,
        )
        reconnectJob = scope.launch {
            // immediate skips the backoff. Otherwise attempt 3, for example, waits 4000 ms plus up
            // to 799 ms of jitter.
            val delayMs = if (immediate) 0L else computeBackoffMs(reconnectAttempts)
            DplLogger.logVerbose(
                "AccioWork-WsClient",
                "[RC_FLOW][WsClient] reconnect_wait trackingDeviceId=${trackingDeviceId ?: ""} attempt=$reconnectAttempts delayMs=$delayMs immediate=$immediate",
            )
            if (delayMs > 0) delay(delayMs)
            // Checked again after the wait, because disconnect, a target change or a kick may have
            // happened during the delay.
            if (closing || reconnectSuppressed) return@launch
            val provider = prepareAction
            // True only while a provider call is running. onAppBackground and onNetworkRevived
            // read it as a credential fetch in progress.
            revivePending = provider != null
            // runCatching turns a thrown provider error into a failed Result, and a provider that
            // returns null still yields a successful Result. It also captures
            // CancellationException, which is why cancellation is checked explicitly next.
            val preparedCredentials =
                provider?.let { handleProvider ->
                    runCatching { handleProvider() }
                        .also { revivePending = false }
                }
            // 协程已取消时不再继续重连。
            if (!currentCoroutineContext().isActive) return@launch
            // The resolver is told whether a provider exists, whether it completed without
            // throwing, and whether a cached URL and token are both present.
            val decision =
                WsReconnectCredentialResolver.resolveCredentialDecision(
                    hasProvider = provider != null,
                    providerSucceeded = preparedCredentials?.isSuccess == true,
                    hasCachedCredentials = connectUrl != null && accessToken != null,
                )
            val nextCredentials =
                when (decision) {
                    // A fresh result can be null even when the provider succeeded. That case falls
                    // through to the missing-credentials branch below.
                    WsReconnectCredentialDecision.CONNECT_FRESH_CREDENTIALS -> preparedCredentials?.getOrNull()
                    // Reads the cached fields. They are checked for null again below, before they
                    // are used.
                    WsReconnectCredentialDecision.CONNECT_CACHED_CREDENTIALS -> connectUrl to accessToken
                    WsReconnectCredentialDecision.RETRY_WITHOUT_CONNECTING -> null
                }
            // Nothing is connected this round. The failure, if any, is logged and another attempt
            // is requested through the policy.
            if (decision == WsReconnectCredentialDecision.RETRY_WITHOUT_CONNECTING) {
                val failure = preparedCredentials?.exceptionOrNull()
                eventLogger.logEvent(
                    event = "credential_refresh_failed",
                    attempt = reconnectAttempts,
                    errorCode = "credential_refresh_failed",
                    errorMessage = failure?.message,
                    detailMap = mapOf("errorStage" to "credential_refresh"),
                )
                failure?.let { error ->
                    DplLogger.logError(
                        "AccioWork-WsClient",
                        "[RC_FLOW][WsClient] reconnect_url_provider_failed trackingDeviceId=${trackingDeviceId ?: ""} attempt=$reconnectAttempts message=${error.message ?: ""}\n${error.stackTraceToString()}",
                    )
                }
                // Clearing reconnectJob first keeps scheduleReconnect's cancelReconnect from
                // cancelling this coroutine while it is still running. The new attempt increments
                // the count, so credential failures use up the same 15-attempt budget.
                reconnectJob = null
                requestAutoReconnect(WsReconnectTrigger.CREDENTIAL_REFRESH_FAILURE)
                return@launch
            }
            // Checked again because the provider's suspension may have overlapped a disconnect or
            // a kick.
            if (reconnectSuppressed || closing) return@launch
            // These local names shadow the fields, which is why the assignments below go through
            // this@WsClient.
            val (connectUrl, accessToken) = nextCredentials ?: (null to null)
            // A missing URL or token counts as a failed round and goes back through the policy,
            // using up another attempt.
            if (connectUrl == null || accessToken == null) {
                eventLogger.logEvent(
                    event = "credential_missing",
                    attempt = reconnectAttempts,
                    errorCode = "missing_ws_credentials",
                    errorMessage = "WebSocket URL or token is missing",
                    detailMap = mapOf("errorStage" to "credential_refresh"),
                )
                DplLogger.logError(
                    "AccioWork-WsClient",
                    "[RC_FLOW][WsClient] reconnect_missing_url_or_token trackingDeviceId=${trackingDeviceId ?: ""} attempt=$reconnectAttempts",
                )
                reconnectJob = null
                requestAutoReconnect(WsReconnectTrigger.CREDENTIAL_MISSING)
                return@launch
            }
            // Fresh credentials replace the cached pair, so a later failed refresh can fall back
            // to them.
            this@WsClient.connectUrl = connectUrl
            this@WsClient.accessToken = accessToken
            RemoteEventReporter.reportWsConnect(
                linkType = linkType,
                deviceId = trackingDeviceId,
                trigger = "reconnect",
                connectionCycleId = connectionCycleId,
                prepareRequestId = prepareRequestId,
                sessionId = vpsSessionId,
                attempt = reconnectAttempts,
            )
            // Cleared before doConnect, so connect's active-work check sees only the new socket.
            reconnectJob = null
            doConnect(
                url = connectUrl,
                token = accessToken,
            )
        }
    }

    /**
     * 发送结构化消息。
     */
    fun sendMessage(
        message: String,
        conversationId: String? = null,
        targetDeviceId: String? = null,
        agentId: String? = null,
        attachments: List<Attachment> = emptyList(),
        skills: List<String> = emptyList(),
        model: String? = null,
        referencedPluginIds: List<String> = emptyList(),
        requestId: String? = null,
        messageId: String? = null,
        clientId: String? = null,
        path: String? = null,
        refCards: List<Map<String, Any?>>? = null,
        agentType: String? = null,
        conversationOptionId: String? = null,
        selectModelName: String? = null,
        selectModelNameKey: String? = null,
        connectorSelection: ConnectorSelection? = null,
        pluginBindingVersion: Int? = null,
    ): Boolean {
        // Only builds the frame text. Delivery and the Boolean result come from sendText, which
        // returns false when not Connected or when OkHttp refuses the frame.
        val raw = WsMessage.createChatMessage(
            message = message,
            conversationId = conversationId,
            targetDeviceId = targetDeviceId,
            agentId = agentId,
            attachments = attachments,
            skills = skills,
            model = model,
            referencedPluginIds = referencedPluginIds,
            requestId = requestId,
            messageId = messageId,
            clientId = clientId,
            path = path,
            refCards = refCards,
            agentType = agentType,
            conversationOptionId = conversationOptionId,
            selectModelName = selectModelName,
            selectModelNameKey = selectModelNameKey,
            connectorSelection = connectorSelection,
            pluginBindingVersion = pluginBindingVersion,
        )
        return sendText(raw)
    }

    /** Mark a Pending Prepare attempt failed while preserving the original prepare fields. */
    fun markPrepareFailed(
        reason: String,
        errorCode: RemoteErrorCode? = null,
        connectionCycleId: String? = null,
        prepareRequestId: String? = null,
    ) {
        scope.launch {
            val stateSnapshot = _connectionState.value
            // The policy compares the connection state and checks whether the failed request id
            // matches the current one. The parameter shadows the field, so the field is read
            // through this@WsClient.
            val decision = WsPrepareFailurePolicy.decide(
                isConnected = stateSnapshot is WsConnectionState.Connected,
                isHandshakeInFlight = stateSnapshot is WsConnectionState.Connecting ||
                    stateSnapshot is WsConnectionState.Reconnecting,
                failedPrepareRequestId = prepareRequestId,
                currentPrepareRequestId = this@WsClient.prepareRequestId,
            )
            if (decision != WsPrepareFailureDecision.MARK_FAILED) {
                // The two IGNORE decisions get their own labels, and any other non-mark decision
                // is labelled as a stale prepare request.
                val ignoredReason = when (decision) {
                    WsPrepareFailureDecision.IGNORE_ALREADY_CONNECTED -> "ws_already_connected"
                    WsPrepareFailureDecision.IGNORE_HANDSHAKE_IN_FLIGHT -> "ws_handshake_in_flight"
                    else -> "stale_prepare_request"
                }
                eventLogger.logEvent(
                    event = "prepare_failed_ignored",
                    errorCode = errorCode?.code,
                    errorMessage = reason,
                    detailMap = mapOf(
                        "ignoredReason" to ignoredReason,
                        "wsState" to stateSnapshot::class.simpleName,
                        "failedPrepareRequestId" to prepareRequestId,
                        "failedConnectionCycleId" to connectionCycleId,
                    ),
                )
                DplLogger.logVerbose(
                    TAG,
                    "[RC_FLOW][WsClient] mark_prepare_failed_ignored " +
                        "reason=$ignoredReason state=$stateSnapshot " +
                        "failedPrepareRequestId=${prepareRequestId.orEmpty()} " +
                        "currentPrepareRequestId=${this@WsClient.prepareRequestId.orEmpty()}"
                )
                return@launch
            }
            DplLogger.logError(
                TAG,
                "[RC_FLOW][WsClient] mark_prepare_failed " +
                    "trackingDeviceId=${trackingDeviceId.orEmpty()} " +
                    "errorCode=${errorCode?.code.orEmpty()} reason=$reason"
            )
            // Stops all reconnect paths and drops the credential provider before the state becomes
            // Failed.
            closing = true
            cancelReconnect()
            cancelHeartbeat()
            prepareAction = null
            // The reference is cleared without calling close or cancel. Callbacks from that socket
            // then fail the identity check and are ignored.
            webSocket = null
            eventLogger.logEvent(
                event = "prepare_failed",
                errorCode = errorCode?.code,
                errorMessage = reason,
            )
            // Uses the ids passed by the caller, not the doConnect snapshots that buildFailedState
            // would use.
            _connectionState.value = WsConnectionState.Failed(
                reason = reason,
                errorCode = errorCode,
                connectionCycleId = connectionCycleId,
                prepareRequestId = prepareRequestId,
            )
        }
    }

    /**
     * 构造 Failed 状态，携带本次握手时快照的 connectionCycleId / prepareRequestId。
     */
    private fun buildFailedState(
        reason: String,
        errorCode: RemoteErrorCode?,
    ): WsConnectionState.Failed = WsConnectionState.Failed(
        reason = reason,
        errorCode = errorCode,
        connectionCycleId = this.connectionCycleSnapshot,
        prepareRequestId = this.prepareRequestSnapshot,
    )

    /** 发送原始文本。供 controller 直接送业务 payload。 */
    fun sendText(text: String): Boolean {
        // Reads the volatile reference once, so the check and the send act on the same socket.
        val currentWebSocket = webSocket
        // Both a socket and the Connected state are required. During a handshake a socket exists
        // but the state is Connecting or Reconnecting, so the send is refused and the frame is
        // recorded as not accepted.
        if (currentWebSocket == null || _connectionState.value !is WsConnectionState.Connected) {
            eventLogger.recordFrame(
                "out",
                text,
                sendAccepted = false,
            )
            eventLogger.logEvent(
                event = "send_failed",
                errorCode = "ws_not_connected",
                errorMessage = "WebSocket is not connected",
            )
            return false
        }
        // Client fields are stamped only after the check, so refused frames are recorded exactly
        // as the caller gave them.
        val outboundText = appendClientFields(text)
        // OkHttp's send only enqueues the frame. It returns false when the socket is closing,
        // closed or cancelled, or when the outgoing queue would grow too large. True does not mean
        // the frame was delivered.
        val accepted = currentWebSocket.send(outboundText)
        eventLogger.recordFrame("out", outboundText, sendAccepted = accepted)
        if (!accepted) {
            eventLogger.logEvent(
                event = "send_failed",
                errorCode = "ws_send_rejected",
                errorMessage = "WebSocket rejected outbound frame",
            )
        }
        return accepted
    }

    /**
     * 建立到 [url] 的连接。同地址同 token 且连接活跃时忽略；会话被踢后拒绝。
     */
    fun connect(url: String, accessToken: String) {
        // Checked here and again inside the coroutine, because a kick can arrive between the call
        // and the launched body.
        if (reconnectSuppressed) return
        // Set before the launch, so onNetworkRevived treats a connect as in flight until the
        // coroutine body starts.
        connecting = true
        scope.launch {
            connecting = false
            if (reconnectSuppressed) return@launch
            val state = _connectionState.value
            // For example, calling again with the same URL and token while a reconnect job is
            // pending in Reconnecting does nothing. A new token, an idle state or no socket or job
            // leads to a full teardown and a fresh connect.
            val sameTarget = connectUrl == url && this@WsClient.accessToken == accessToken
            val hasActiveWork = webSocket != null || reconnectJob != null
            val isActiveState = state is WsConnectionState.Connected ||
                state is WsConnectionState.Connecting ||
                state is WsConnectionState.Reconnecting
            if (sameTarget && hasActiveWork && isActiveState) {
                return@launch
            }
            // Tears down the socket, reconnect and heartbeat before closing is cleared. Callbacks
            // from the old socket then fail the identity check.
            cancelAll()
            // Clears closing so this connection may auto-reconnect again. reconnectSuppressed
            // stays as it is.
            closing = false
            connectUrl = url
            this@WsClient.accessToken = accessToken
            reconnectAttempts = 0
            lastReviveAt = 0L
            reviveCount = 0
            // Only the host is logged. It is null when the URL cannot be parsed as a URI.
            eventLogger.logEventWithHost("connect", runCatching { URI(url).host }.getOrNull())
            doConnect(url, accessToken)
        }
    }

    /** 关闭连接，不触发自动重连。 */
    fun disconnect() {
        scope.launch {
            DplLogger.logVerbose(
                TAG,
                "[RC_FLOW][WsClient] disconnect trackingDeviceId=${trackingDeviceId.orEmpty()} " +
                    "currentAppDeviceId=${currentAppDeviceId.orEmpty()} state=${_connectionState.value}"
            )
            closing = true
            cancelReconnect()
            cancelHeartbeat()
            prepareAction = null
            connectUrl = null
            accessToken = null
            currentAppDeviceId = null
            // A duration is reported only if a session is open, with the reason intentional, and
            // the clock is reset.
            if (sessionStartMs > 0) {
                val duration = SystemClock.elapsedRealtime() - sessionStartMs
                logConnectDuration("intentional", duration)
                sessionStartMs = 0L
            }
            // Closes with the normal code and clears the reference. The later onClosed for this
            // socket then fails the identity check, so no reconnect follows.
            webSocket?.close(NORMAL_CLOSE_CODE, "Client disconnect")
            webSocket = null
            eventLogger.logEvent(
                event = "disconnected",
                detailMap = mapOf("reason" to "intentional"),
            )
            // 回到 Disconnected 空闲态。
            _connectionState.value = WsConnectionState.Disconnected
        }
    }

    /** 断开并清理所有资源。 */
    fun destroy() {
        // Runs synchronously and sets closing first, so any callback already queued on the scope
        // sees the stopped flag.
        closing = true
        WsNetworkMonitor.removeListener(networkMonitorListener)
        cancelReconnect()
        cancelHeartbeat()
        // cancel, not close: the socket is dropped without a close handshake.
        webSocket?.cancel()
        webSocket = null
        eventLogger.logEvent(event = "destroyed")
        // Cancelled last. Any launch after this, including ones from late socket callbacks, never
        // runs.
        scope.cancel()
    }

    private fun startHeartbeat() {
        // Any earlier loop is stopped first, so at most one heartbeat loop runs.
        cancelHeartbeat()
        heartbeatJob = scope.launch {
            while (true) {
                // The first heartbeat goes out one interval after start, then one every 10 s.
                delay(HEARTBEAT_INTERVAL_MS)
                // 有 requestId 时发送带 ping payload 的心跳帧，否则发送默认帧。
                val payload = heartbeatIdProvider?.invoke()
                val frame = if (payload == null) {
                    WsMessage.createHeartbeat()
                } else {
                    JSONObject().apply {
                        put("type", WsMessageType.HEARTBEAT.value)
                        put(
                            "payload",
                            JSONObject().apply {
                                put("type", "ping")
                                put("requestId", payload)
                            },
                        )
                    }.toJSONString() ?: WsMessage.createHeartbeat()
                }
                // A missing socket counts as a failed send.
                val sent = webSocket?.send(frame) ?: false
                // Size is measured in UTF-8 bytes, not characters, for the telemetry record.
                val size = frame.toByteArray(Charsets.UTF_8).size
                eventLogger.recordSend(sent, frameByteSize = size)
                // When a socket exists, it is cancelled so its own callbacks take over reconnect
                // handling. The loop ends either way.
                if (!sent) {
                    webSocket?.cancel()
                    break
                }
            }
        }
    }

    private fun cancelHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /**
     * connect checks only reconnectSuppressed and resets closing itself. Clearing both here
     * therefore mainly reopens scheduleReconnect and requestAutoReconnect.
     */
    fun clearFlags() {
        reconnectSuppressed = false
        closing = false
    }

    /**
     * Leaves closing as it is, so auto-reconnect stays blocked if it was stopped for another
     * reason.
     */
    fun clearReconnectSuppressed() {
        reconnectSuppressed = false
    }

    /** Lets connect run again after a close, leaving the kick block as it is. */
    fun resetClosingFlag() {
        closing = false
    }

    /**
     * Tears everything down without changing the state or the flags. Each caller sets the state it
     * needs.
     */
    private fun cancelAll() {
        cancelReconnect()
        cancelHeartbeat()
        // Cancels without a close handshake, and clears the reference so that socket's callbacks
        // are ignored.
        webSocket?.cancel()
        webSocket = null
    }

    private fun cancelReconnect() {
        reconnectJob?.cancel()
        reconnectJob = null
        // Cleared with the job because the provider call it marks is cancelled along with it.
        revivePending = false
    }

    /**
     * 判断控制类消息是否应被忽略；返回 null 表示接受。
     */
    private fun getControlIgnoreReason(msg: WsMessage, rawJson: JSONObject?): WsControlIgnoreReason? {
        // Both vals are assigned in every branch that does not return, which the compiler checks.
        val deviceIds: List<String>
        val targetDeviceId: String?
        when (msg) {
            is WsMessage.SandboxStatusChanged ->
                return WsControlPolicy.checkStaleEvent(msg.payload.timestamp, connectedTimestamp)
            is WsMessage.DeviceOfflineNotify -> {
                // The text forms are preferred when non-blank. For example, an empty deviceIdText
                // falls back to the deviceId field. The target is resolved the same way.
                val deviceIdText = msg.payload.deviceIdText
                val targetDeviceIdText = msg.payload.targetDeviceIdText
                deviceIds = listOf(
                    if (deviceIdText.isBlank()) msg.payload.deviceId else deviceIdText,
                    if (targetDeviceIdText.isBlank()) msg.payload.targetDeviceId else targetDeviceIdText,
                )
                // An offline notice has no separate target id. Both of its ids go into the list
                // matched against the local ids instead.
                targetDeviceId = null
            }
            is WsMessage.DeviceUnpaired -> {
                // An unpair event supplies one device id plus its own target id for the policy to
                // check.
                deviceIds = listOf(msg.payload.deviceId)
                targetDeviceId = msg.payload.targetDeviceId
            }
            is WsMessage.SessionKicked ->
                return WsControlPolicy.checkStaleEvent(msg.payload.timestamp, connectedTimestamp)
            else -> return null
        }
        // The policy receives the frame's top-level timestamp (null without one or without JSON),
        // the connection baseline, the message's ids, and the local ids, where a null becomes an
        // empty string.
        val decision = WsControlPolicy.evaluate(
            rawJson?.getLong("timestamp"),
            connectedTimestamp,
            deviceIds,
            targetDeviceId,
            listOf(trackingDeviceId.orEmpty(), deviceUtdid.orEmpty()),
            currentAppDeviceId,
        )
        // Accept maps to null, which callers read as "process this frame". Ignore hands back its
        // reason.
        return when (decision) {
            WsControlDecision.Accept -> null
            is WsControlDecision.Ignore -> decision.reason
        }
    }

    private fun doConnect(url: String, token: String) {
        // Starts the cost clock for both the open report and the failure report.
        connectStartedAt = SystemClock.elapsedRealtime()
        // Zeroed so control events are judged against the new connection. Until its "connected"
        // frame arrives, the baseline is 0.
        connectedTimestamp = 0L
        // The snapshot is taken before the request is built, so a build failure can report the
        // environment at the start.
        backendClient = RemoteEventReporter.captureEnvSnapshot()
        // Snapshots taken here are what buildFailedState reports if this attempt fails.
        connectionCycleSnapshot = connectionCycleId
        prepareRequestSnapshot = prepareRequestId
        // 首次连接为 Connecting，重连中为 Reconnecting。
        _connectionState.value = if (reconnectAttempts == 0) {
            WsConnectionState.Connecting
        } else {
            WsConnectionState.Reconnecting(reconnectAttempts)
        }
        eventLogger.logEvent(
            event = if (reconnectAttempts == 0) "connecting" else "reconnecting",
            attempt = reconnectAttempts.takeIf { it > 0 },
        )

        // The state just set is read back for the log, so it shows Connecting or Reconnecting with
        // its attempt number.
        val current = _connectionState.value
        // Only the host goes into logs. A URL that cannot be parsed gives an empty host.
        val sanitizedUrl = runCatching { URI(url).host }.getOrDefault("")
        DplLogger.logInfo(
            TAG,
            "[RC_FLOW][WsClient] do_connect trackingDeviceId=${trackingDeviceId.orEmpty()} " +
                "currentAppDeviceId=${currentAppDeviceId.orEmpty()} " +
                "attempt=$reconnectAttempts state=$current " +
                "host=$sanitizedUrl"
        )

        // OkHttp's Request.Builder.url throws IllegalArgumentException for a URL it cannot parse.
        // That exception is caught here and handled as a request-build failure.
        val finalRequest = runCatching {
            // Provider headers are applied first. Because header() replaces an existing value, the
            // Authorization and platform headers set afterwards win over same-named ones.
            val builtRequest = HttpRequest.Builder()
                .url(url)
                .applyMtopHeaders()
                .header("Authorization", "Bearer $token")
                .header(PLATFORM_HEADER, PLATFORM_ANDROID)
                .build()
            val cycleId = connectionCycleSnapshot
            // The cycle id is appended only for VPS links with a non-blank snapshot. For example,
            // a URL with query a=1 becomes a=1&connectionCycleId=c1.
            if (linkType != RcLinkType.VPS || cycleId.isNullOrBlank()) {
                builtRequest
            } else {
                builtRequest.newBuilder()
                    .url(builtRequest.url.newBuilder().addQueryParameter("connectionCycleId", cycleId).build())
                    .build()
            }
        }.getOrElse { error ->
            // 请求构造失败（如 URL 非法）按 `request_build` 阶段上报。
            DplLogger.logError(
                TAG,
                "[RC_FLOW][WsClient] build_request_failed_invalid_url " +
                    "trackingDeviceId=${trackingDeviceId.orEmpty()} " +
                    "host=$sanitizedUrl " +
                    "message=${error.message.orEmpty()}\n${error.stackTraceToString()}"
            )
            // No socket exists for this attempt, so the reference is cleared before reporting.
            webSocket = null
            RemoteEventReporter.reportWsConnectFail(
                linkType = linkType,
                deviceId = trackingDeviceId,
                errorCode = "invalid_url",
                errorMsg = error.message,
                connectionCycleId = connectionCycleId,
                prepareRequestId = prepareRequestId,
                sessionId = vpsSessionId,
                attempt = reconnectAttempts,
                errorStage = "request_build",
                envAtStart = backendClient,
            )
            eventLogger.logEvent(
                event = "failed",
                errorCode = "invalid_url",
                errorMessage = error.message,
                detailMap = mapOf(
                    "errorStage" to "request_build",
                    "errorType" to "schema",
                ),
            )
            // A build failure goes through the normal policy. The state becomes Failed only when
            // reconnect is rejected as intentional. On SCHEDULED, scheduleReconnect has already
            // published Reconnecting.
            val result = requestAutoReconnect(trigger = WsReconnectTrigger.REQUEST_BUILD_FAILURE)
            if (result == WsAutoReconnectResult.REJECTED_INTENTIONAL) {
                _connectionState.value = buildFailedState(
                    reason = error.message ?: "Invalid WebSocket URL",
                    errorCode = RemoteErrorCode.INVALID_URL,
                )
            }
            // Returns without creating a socket.
            return
        }

        // OkHttp calls these methods on its own threads. The close and failure handlers therefore
        // launch onto main before touching state.
        val newWs = okHttpClient.newWebSocket(finalRequest, object : WebSocketEventListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Runs on the OkHttp thread. It publishes Connected and calls openListener there.
                // Resetting the counter and starting the heartbeat are deferred to main.
                if (this@WsClient.webSocket !== webSocket) {
                    return
                }
                _connectionState.value = WsConnectionState.Connected
                openListener?.invoke()
                scope.launch {
                    // Checked again on main, because the socket may have been replaced between the
                    // callback and this coroutine.
                    if (this@WsClient.webSocket !== webSocket) return@launch
                    // Resets the attempt count, starts the session clock and begins the heartbeat.
                    // These fields are not touched until the socket has opened.
                    reconnectAttempts = 0
                    sessionStartMs = SystemClock.elapsedRealtime()
                    startHeartbeat()
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // The receive time is taken before any checks, so the sandbox-active timing
                // includes parsing and filtering.
                val receiveMs = SystemClock.elapsedRealtime()
                if (this@WsClient.webSocket !== webSocket) return
                // Text that is not valid JSON gives null. Every JSON-based branch below then skips
                // its checks.
                val json = runCatching { JSON.parseObject(text) }.getOrNull()
                if (json?.getString("type") == "connected") {
                    // A "connected" frame sets the baseline for stale control events. A missing
                    // timestamp sets it to 0.
                    connectedTimestamp = json.getLong("timestamp") ?: 0L
                }
                // Parsing the typed message does not depend on the JSON parse above. Event
                // payloads also get the raw text attached.
                val msg = WsMessage.parse(text)
                (msg as? WsMessage.Event)?.payload?.rawJson = text
                // Heartbeats are never emitted to messageFlow. Only their byte size is recorded
                // and the raw listener is told.
                if (msg is WsMessage.Heartbeat) {
                    val size = text.toByteArray(Charsets.UTF_8).size
                    eventLogger.recordInboundBytes(frameByteSize = size)
                    json?.let { jsonMessageListener?.invoke(it) }
                    return
                }
                // space.switched, matched by either type or method, goes only to the fallback
                // listener. It is neither control-checked nor emitted.
                if (json?.getString("type") == "space.switched" ||
                    json?.getString("method") == "space.switched"
                ) {
                    json?.let { jsonFallbackListener?.invoke(it) }
                    return
                }
                // Messages other than the four control types always get null here.
                val ignoreReason = getControlIgnoreReason(msg, json)
                // Active sandbox notices that pass the stale check reach this listener on the
                // OkHttp thread, before the message is emitted to the flow.
                if (msg is WsMessage.SandboxStatusChanged &&
                    ignoreReason == null &&
                    msg.payload.status == VpsSandboxStatus.ACTIVE
                ) {
                    sandboxActiveListener?.invoke(msg)
                }
                // Rejected control frames are recorded with the reason name, reported to
                // ignoredMessageListener, and never emitted.
                if (ignoreReason != null) {
                    eventLogger.recordFrame("in", text, accepted = false, eventCode = ignoreReason.name)
                    val type = json?.getString("type") ?: ""
                    DplLogger.logVerbose(
                        TAG,
                        "[RC_FLOW][WsClient] control_message_ignored type=$type " +
                            "reason=$ignoreReason " +
                            "trackingDeviceId=${trackingDeviceId.orEmpty()} " +
                            "currentAppDeviceId=${currentAppDeviceId.orEmpty()}"
                    )
                    ignoredMessageListener?.invoke(msg, ignoreReason)
                    return
                }
                // Catalog changes are forwarded on main with this socket for an identity check.
                // They are recorded but not emitted to messageFlow.
                if (msg is WsMessage.AgentCatalogChanged) {
                    scope.launch { forwardAgentCatalogChanged(webSocket, msg) }
                    eventLogger.recordFrame("in", text, accepted = true)
                    return
                }
                // A device-offline notice stops reconnect and tears down on main, moving to
                // Disconnected, not Failed. Execution then falls through, so the message is still
                // emitted.
                if (msg is WsMessage.DeviceOfflineNotify) {
                    val deviceIdText = msg.payload.deviceIdText
                    val notifyDeviceId = if (deviceIdText.isBlank()) msg.payload.deviceId else deviceIdText
                    val targetDeviceIdText = msg.payload.targetDeviceIdText
                    val targetDeviceId =
                        if (targetDeviceIdText.isBlank()) msg.payload.targetDeviceId else targetDeviceIdText
                    DplLogger.logInfo(
                        TAG,
                        "[RC_FLOW][WsClient] device_offline_notify_current_stop_reconnect " +
                            "deviceId=$notifyDeviceId targetDeviceId=$targetDeviceId " +
                            "currentPcDeviceId=${trackingDeviceId.orEmpty()}"
                    )
                    scope.launch {
                        closing = true
                        cancelAll()
                        _connectionState.value = WsConnectionState.Disconnected
                    }
                }
                // Handled like the offline notice: teardown on main to Disconnected, and the
                // message is still emitted below.
                if (msg is WsMessage.DeviceUnpaired) {
                    DplLogger.logInfo(
                        TAG,
                        "[RC_FLOW][WsClient] device_unpaired_current_stop_reconnect " +
                            "payloadDeviceId=${msg.payload.deviceId} " +
                            "trackingDeviceId=${trackingDeviceId.orEmpty()} " +
                            "trackingDeviceUtdid=${deviceUtdid.orEmpty()} " +
                            "currentAppDeviceId=${currentAppDeviceId.orEmpty()}"
                    )
                    scope.launch {
                        closing = true
                        cancelAll()
                        _connectionState.value = WsConnectionState.Disconnected
                    }
                }
                // Both flags are set right here on the callback thread, so any close or failure
                // handled afterwards cannot schedule a reconnect. Teardown follows on main, and
                // the message is still emitted.
                if (msg is WsMessage.SessionKicked) {
                    reconnectSuppressed = true
                    closing = true
                    DplLogger.logInfo(
                        TAG,
                        "[RC_FLOW][WsClient] session_kicked_current_stop_reconnect " +
                            "trackingDeviceId=${trackingDeviceId.orEmpty()} " +
                            "currentAppDeviceId=${currentAppDeviceId.orEmpty()}"
                    )
                    scope.launch {
                        cancelAll()
                        _connectionState.value = WsConnectionState.Disconnected
                    }
                }
                // The ids are captured before the emit, so the sandbox log describes the cycle and
                // session that were active on receipt.
                val cycleIdAtReceive = connectionCycleId
                val sessionIdAtReceive = eventLogger.sessionId
                val emitStartMs = SystemClock.elapsedRealtime()
                // Non-suspending. A false result means the shared buffer was full and the message
                // is lost.
                val accepted = _messageFlow.tryEmit(msg)
                if (!accepted) {
                    val type = json?.getString("type") ?: ""
                    val msgSeq = json?.getString("msgSeq") ?: ""
                    DplLogger.logDebug(
                        TAG,
                        "[RC_FLOW][WsClient] message_dropped_buffer_full type=$type " +
                            "msgSeq=$msgSeq trackingDeviceId=${trackingDeviceId.orEmpty()}"
                    )
                }
                // Active sandbox notices on VPS links get a detailed record with timing, while
                // every other frame gets the plain record below.
                if (
                    linkType == RcLinkType.VPS &&
                    msg is WsMessage.SandboxStatusChanged &&
                    msg.payload.status == VpsSandboxStatus.ACTIVE
                ) {
                    val sandboxRequestId = json?.getString("requestId").orEmpty()
                    val sandboxActiveLog =
                        "sandbox_active_received cycleId=${cycleIdAtReceive.orEmpty()} wsSessionId=$sessionIdAtReceive " +
                            "requestId=$sandboxRequestId " +
                            "receivedMs=$receiveMs emitStartMs=$emitStartMs " +
                            "accepted=$accepted"
                    // try/finally queues the log line on the IO dispatcher even if recording the
                    // frame throws.
                    try {
                        eventLogger.recordInboundFrame(
                            rawFrame = text,
                            accepted = accepted,
                            eventCode = if (accepted) null else BUFFER_FULL_REASON,
                            detailMap = mapOf(
                                "connectionCycleId" to cycleIdAtReceive,
                                "wsSessionId" to sessionIdAtReceive,
                                "receivedMs" to receiveMs,
                                "emitStartMs" to emitStartMs,
                            ),
                        )
                    } finally {
                        scope.launch(Dispatchers.IO) {
                            DplLogger.logInfo(TAG, "[RC_FLOW][WsClient] $sandboxActiveLog")
                        }
                    }
                } else {
                    // Records the frame with buffer_full as the event code when the emit was
                    // refused.
                    eventLogger.recordFrame(
                        direction = "in",
                        rawFrame = text,
                        accepted = accepted,
                        eventCode = if (accepted) null else BUFFER_FULL_REASON,
                    )
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // Moves to main, then ignores the event unless this socket is still the current
                // one.
                scope.launch {
                    if (this@WsClient.webSocket !== webSocket) return@launch
                    if (sessionStartMs > 0L) {
                        // The session duration is reported with the close reason and the clock is
                        // zeroed. handleOnClosed therefore finds no open session afterwards.
                        logConnectDuration(reason, SystemClock.elapsedRealtime() - sessionStartMs)
                        sessionStartMs = 0L
                    }
                    handleOnClosed(webSocket, code, reason)
                }
            }

            // Called when the peer starts a close. Replying completes the close handshake, after
            // which onClosed follows.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // 1005 / 1006 不能作为关闭码发送，改用正常关闭码回应。
                webSocket.close(if (code == 1005 || code == 1006) NORMAL_CLOSE_CODE else code, reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Moves to main and ignores failures of sockets that have already been replaced.
                scope.launch {
                    if (this@WsClient.webSocket !== webSocket) return@launch
                    if (sessionStartMs > 0L) {
                        // Uses the error message as the disconnect reason, and zeroes the clock
                        // before handleOnFailure runs.
                        logConnectDuration(t.message.orEmpty(), SystemClock.elapsedRealtime() - sessionStartMs)
                        sessionStartMs = 0L
                    }
                    handleOnFailure(webSocket, response, t)
                }
            }
        })
        // Assigned only after newWebSocket returns. The identity checks in the callbacks compare
        // against this field.
        webSocket = newWs
    }

    private fun HttpRequest.Builder.applyMtopHeaders(): HttpRequest.Builder {
        // Errors from the header source are swallowed, and a null map adds nothing.
        runCatching { SourcingInterceptor.getMtopRequestHeaders() }
            .getOrNull()
            ?.forEach { (key, value) ->
                if (!key.isNullOrEmpty() && value != null) {
                    header(key, value)
                }
            }
        return this
    }

    private fun logConnectDuration(reason: String, duration: Long) {
        // Reports with the current public ids, not the doConnect snapshots.
        RemoteEventReporter.reportWsDisconnect(
            linkType = linkType,
            deviceId = trackingDeviceId,
            reason = reason,
            duration = duration,
            connectionCycleId = connectionCycleId,
            prepareRequestId = prepareRequestId,
            sessionId = vpsSessionId,
        )
    }

    /** Agent 目录变更推送：转发给业务层 */
    internal fun forwardAgentCatalogChanged(
        current: WebSocket,
        message: WsMessage.AgentCatalogChanged,
    ) {
        // Drops the event if the socket that received it has since been replaced.
        if (webSocket !== current) return
        agentCatalogChangedListener?.invoke(message.payload)
    }

    /** 会话被踢下线 */
    internal fun handleSessionKicked() {
        // Unlike the offline and unpaired handlers, this also sets reconnectSuppressed, so
        // connect() is refused until the flag is cleared.
        reconnectSuppressed = true
        closing = true
        cancelReconnect()
        cancelHeartbeat()

        // Zero when no session is open. Otherwise it is the time since the socket opened.
        val costMs = if (sessionStartMs > 0L) SystemClock.elapsedRealtime() - sessionStartMs else 0L
        logConnectDuration("session_kicked", costMs)
        eventLogger.logEvent(
            event = "session_kicked",
            errorCode = RemoteErrorCode.SESSION_KICKED.code,
            errorMessage = "Session kicked",
        )

        sessionStartMs = 0L
        // Closes with the normal code and clears the reference, so the socket's later onClosed is
        // ignored.
        webSocket?.close(1000, "Session kicked")
        webSocket = null
        // Failed carries the doConnect snapshots through buildFailedState.
        _connectionState.value = buildFailedState(
            "Session kicked",
            errorCode = RemoteErrorCode.SESSION_KICKED,
        )
    }

    /** 设备离线 */
    internal fun handleDeviceOffline() {
        // Only closing is set, so a later connect() is still accepted.
        closing = true
        cancelReconnect()
        cancelHeartbeat()

        val costMs = if (sessionStartMs > 0L) SystemClock.elapsedRealtime() - sessionStartMs else 0L
        logConnectDuration("device_offline", costMs)

        eventLogger.logEvent(
            event = "device_offline",
            detailMap = mapOf("reason" to "device_offline"),
        )

        sessionStartMs = 0L
        webSocket?.close(1000, "Device offline")
        webSocket = null

        _connectionState.value = buildFailedState(
            "Device offline",
            errorCode = RemoteErrorCode.DEVICE_OFFLINE,
        )
    }

    /** 设备未配对 */
    internal fun handleDeviceUnpaired() {
        // Same teardown as device offline, except the duration is reported after the socket is
        // closed and dropped.
        closing = true
        cancelReconnect()
        cancelHeartbeat()

        val costMs = if (sessionStartMs > 0L) SystemClock.elapsedRealtime() - sessionStartMs else 0L
        sessionStartMs = 0L
        webSocket?.close(1000, "Device unpaired")
        webSocket = null
        logConnectDuration("device_unpaired", costMs)
        eventLogger.logEvent(
            event = "failed",
            errorCode = RemoteErrorCode.DEVICE_UNPAIRED.code,
            errorMessage = "Device unpaired",
        )
        _connectionState.value = buildFailedState(
            "Device unpaired",
            errorCode = RemoteErrorCode.DEVICE_UNPAIRED,
        )
    }

    /**
     * WebSocket 建链成功后上报连接成功（有重连次数时同时上报重连成功），重置重连计数并切换为已连接状态。
     *
     * @receiver 当前 WebSocket 客户端。
     * @param socket 触发 on_open 的 WebSocket；不是当前 socket 时直接忽略。
     */
    internal fun onOpen(socket: WebSocket) {
        // Ignores opens from sockets that have already been replaced.
        if (webSocket !== socket) {
            return
        }
        // The connect cost runs from doConnect's start. For example, a start at 5000 ms and an
        // open at 5350 ms give 350.
        val connectCostMs = SystemClock.elapsedRealtime() - connectStartedAt
        sessionStartMs = SystemClock.elapsedRealtime()
        // A local copy is taken before the reset, so both reports carry the attempt that
        // succeeded.
        val reconnectAttempts = reconnectAttempts
        // Reconnect success is reported only when this open ended a reconnect run. Its duration is
        // measured from that run's first attempt.
        if (reconnectAttempts > 0) {
            val reconnectDurationMs = SystemClock.elapsedRealtime() - reconnectStartedAt
            RemoteEventReporter.reportReconnectSuccess(
                linkType,
                trackingDeviceId,
                reconnectAttempts,
                reconnectDurationMs,
                connectionCycleId,
                prepareRequestId,
                vpsSessionId,
            )
        }
        RemoteEventReporter.reportWsConnectSuccess(
            linkType,
            trackingDeviceId,
            connectCostMs,
            connectionCycleId,
            prepareRequestId,
            vpsSessionId,
            reconnectAttempts,
        )
        // Counters are reset only after reporting, so the next failure starts a new run at attempt
        // 1.
        this.reconnectAttempts = 0
        reviveCount = 0
        _connectionState.value = WsConnectionState.Connected
        eventLogger.emitState(
            "socket_open",
            costTime = connectCostMs,
        )
        DplLogger.logInfo(
            "AccioWork-WsClient",
            "[RC_FLOW][WsClient] on_open trackingDeviceId=${trackingDeviceId ?: ""} currentAppDeviceId=${currentAppDeviceId ?: ""} costMs=$connectCostMs",
        )
        // Heartbeats begin only after the Connected state is published.
        startHeartbeat()
    }

    /** WebSocket 连接关闭 */
    internal fun handleOnClosed(current: WebSocket, code: Int, reason: String) {
        // 只有 webSocket 实例一致才处理
        if (webSocket !== current) return

        // The heartbeat is stopped and the reference cleared before the policy runs, so a
        // scheduled reconnect starts from no socket.
        cancelHeartbeat()
        webSocket = null

        // The closed event is logged here only when reconnect was not rejected. The rejected case
        // is logged below with willReconnect false.
        val reconnectResult = requestAutoReconnect(
            WsReconnectTrigger.SOCKET_CLOSED,
        ) { result ->
            if (result != WsAutoReconnectResult.REJECTED_INTENTIONAL) {
                eventLogger.logEvent(
                    event = "closed",
                    errorCode = code.toString(),
                    errorMessage = reason,
                    detailMap = mapOf("willReconnect" to (result == WsAutoReconnectResult.SCHEDULED)),
                )
            }
        }

        // When a reconnect was scheduled or suppressed, the state has already been set by the
        // policy path, so this only logs.
        if (reconnectResult != WsAutoReconnectResult.REJECTED_INTENTIONAL) {
            val connectDeviceIdForLog = trackingDeviceId ?: ""
            DplLogger.logInfo(
                "AccioWork-WsClient",
                "[RC_FLOW][WsClient] on_closed_auto_reconnect_result result=$reconnectResult" +
                    " trackingDeviceId=$connectDeviceIdForLog" +
                    " code=$code reason=$reason",
            )
            return
        }

        // 自动重连被拒绝，视为意图性断开
        val costMs = if (sessionStartMs > 0L) SystemClock.elapsedRealtime() - sessionStartMs else 0L
        // When reached through the listener, sessionStartMs has already been zeroed, so costMs is
        // 0 here.
        logConnectDuration("closed", costMs)

        eventLogger.logEvent(
            event = "closed",
            errorCode = code.toString(),
            errorMessage = reason,
            detailMap = mapOf("willReconnect" to false),
        )

        // An intentional close ends in Disconnected, not Failed.
        _connectionState.value = WsConnectionState.Disconnected

        val connectDeviceIdForLog = trackingDeviceId ?: ""
        DplLogger.logDebug(
            "AccioWork-WsClient",
            "[RC_FLOW][WsClient] on_closed_intentional trackingDeviceId=$connectDeviceIdForLog code=$code reason=$reason",
        )
    }

    /** WebSocket 连接失败 */
    internal fun handleOnFailure(current: WebSocket, response: Response?, t: Throwable) {
        // 只有 webSocket 实例一致才处理
        if (webSocket !== current) return

        // 建连失败耗时
        val failCostMs = SystemClock.elapsedRealtime() - connectStartedAt
        // The heartbeat is stopped and the reference cleared before reporting, so nothing more is
        // sent on the failed socket.
        cancelHeartbeat()
        webSocket = null

        // 上报 WS 建连失败
        RemoteEventReporter.reportWsConnectFail(
            linkType=linkType,
            deviceId=trackingDeviceId,
            errorCode=response?.code?.toString(),
            errorMsg=t.message,
            connectionCycleId=connectionCycleId,
            prepareRequestId=prepareRequestId,
            sessionId=vpsSessionId,
            attempt=this.reconnectAttempts,
            errorStage="socket",
        )
        // The failure state is emitted inside onDecided with willReconnect. The code is the HTTP
        // status when a response exists, otherwise NETWORK_ERROR.
        requestAutoReconnect(
            WsReconnectTrigger.SOCKET_FAILURE,
        ) { result ->
            val reportCode = response?.code?.toString() ?: RemoteErrorCode.NETWORK_ERROR.code
            eventLogger.emitState(
                "failed",
                costTime = failCostMs,
                errorCode = reportCode,
                errorMsg = t.message,
                extra = mapOf(
                    "errorStage" to "socket",
                    "errorType" to "network",
                    "willReconnect" to (result == WsAutoReconnectResult.SCHEDULED),
                ),
            )
        }.also { result ->
            if (result != WsAutoReconnectResult.REJECTED_INTENTIONAL) {
                // A scheduled or suppressed result only logs. The state then comes from the policy
                // path.
                val connectDeviceIdForLog = trackingDeviceId ?: ""
                DplLogger.logError(
                    "AccioWork-WsClient",
                    "[RC_FLOW][WsClient] on_failure_auto_reconnect_result result=$result" +
                        " trackingDeviceId=$connectDeviceIdForLog" +
                        " costMs=$failCostMs responseCode=${response?.code} errorClass=${t.javaClass.name}" +
                        " causeClass=${t.cause?.javaClass?.name ?: ""} message=${t.message ?: ""}\n${t.stackTraceToString()}",
                )
                return@also
            }
            // Failed is set only when reconnect is rejected. For example, a message "reset" with a
            // 502 response gives "reset (httpCode=502)".
            _connectionState.value = buildFailedState(
                when (response) {
                    null -> t.message ?: "Connection failed"
                    else -> "${t.message ?: "Connection failed"} (httpCode=${response.code})"
                },
                errorCode = RemoteErrorCode.NETWORK_ERROR,
            )

            val connectDeviceIdForLog = trackingDeviceId ?: ""
            DplLogger.logDebug(
                "AccioWork-WsClient",
                "[RC_FLOW][WsClient] on_failure_intentional trackingDeviceId=$connectDeviceIdForLog" +
                    " message=${t.message ?: ""}\n${t.stackTraceToString()}",
            )
        }
    }

    private fun appendClientFields(text: String): String {
        // Text that is not a JSON object, or cannot be parsed, is sent unchanged.
        val json = runCatching { JSON.parseObject(text) }.getOrNull() ?: return text
        // Existing keys are kept, so a caller-supplied source or packageRegion wins. For example,
        // {"type":"x"} gains both fields.
        if (!json.containsKey("source")) {
            json.put("source", "ACCIO_MOBILE")
        }
        if (!json.containsKey("packageRegion")) {
            json.put("packageRegion", SdkConstants.regionName)
        }
        // The object is re-serialised, so the sent text can differ in form from the input even
        // when no key was added.
        return json.toJSONString()
    }

    companion object {
        /**
         * Tag used by the logs in this class that do not spell the tag out inline.
         */
        private const val TAG = "AccioWork-WsClient"

        /**
         * 默认 OkHttpClient：WebSocket 长连接专用。
         *
         * connectTimeout / writeTimeout = 30s，readTimeout = 0（不限），连接失败时重试。
         */
        private fun buildDefaultClient(): HttpClient2 = HttpClient2.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        /**
         * Standard normal-closure code, used for every client-initiated close here and as the
         * reply for the reserved codes.
         */
        private const val NORMAL_CLOSE_CODE = 1000

        /**
         * Sent on every handshake together with the Authorization header.
         */
        private const val PLATFORM_HEADER = "x-client-platform"
        private const val PLATFORM_ANDROID = "android"

        /**
         * Ten seconds between heartbeat frames, with the first one sent one interval after the
         * socket opens.
         */
        private const val HEARTBEAT_INTERVAL_MS = 10_000L
        /**
         * With increment-before-check, the 16th scheduling attempt turns the state into Failed.
         */
        private const val MAX_RECONNECT_ATTEMPTS = 15
        /**
         * Extra buffer slots of messageFlow. Beyond these, tryEmit drops the message.
         */
        private const val OUTBOUND_BUFFER_CAPACITY = 1024
        private const val BUFFER_FULL_REASON = "buffer_full"

        // 指数退避 + 上限。
        private const val BASE_BACKOFF_MS = 1000L
        /**
         * Caps the exponential part, before jitter, at 30 seconds.
         */
        private const val MAX_BACKOFF_MS = 30_000L
        private const val BACKOFF_MULTIPLIER = 2.0

        /**
         * Example: attempt 1 gives 1000 ms plus jitter, attempt 5 gives 16000 ms, and attempt 6
         * computes 32000, which is capped to 30000. The result ranges from the capped value up to
         * just under 1.2 times it.
         */
        fun computeBackoffMs(attempt: Int): Long {
            val exponential = BASE_BACKOFF_MS * BACKOFF_MULTIPLIER.pow(attempt - 1)
            val capped = minOf(exponential.toLong(), MAX_BACKOFF_MS)
            // Math.random is in [0, 1), so the jitter is in [0, 20%) of the capped value. For
            // example, a cap of 30000 gives at most 35999.
            val jitter = (capped * 0.2 * Math.random()).toLong()
            return capped + jitter
        }
    }
}
