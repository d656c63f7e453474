package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import com.galnetra.work.sdk.aichat.remote.model.VpsRecoveryState
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxObservation
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.sdk.aichat.ws.seq.SeqGate
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowRegistry
import com.alibaba.fastjson.JSONObject
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import unnamed.RemoteContext
import unnamed.WsUrlBuilder
import unnamed.logDebugRemoteControl
import unnamed.logError
import unnamed.logVerbose
import unnamed.logWarn

class RemoteControlManager(
    private val linkType: RcLinkType,
    private val connectionKey: suspend () -> String?,
    private val projectId: String?,
    private val localProjectId: String?,
    private val tokenProvider: suspend (forceRefresh: Boolean) -> String?,
    private val onStateChange: (RcUiState) -> Unit,
    private val explicitServerUrl: String?,
    private val sseEnvironment: String?,
    private val serverBaseUrlProvider: () -> String,
    private val executionPlane: ExecutionPlaneClient? = null,
    private val webUrlProvider: ((connectionId: String, sessionId: String) -> String?)? = null,
) {
    private var observerJob: Job? = null
    /**
     * Built on first use of rawHistoryProcessor. The suppliers are method references, so the
     * processor reads current values on every call.
     */
    private val lazyDelegate = lazy {
        SessionHistoryProcessor(
            remoteSessionId = ::getRemoteSessionId,
            clientId = ::getClientId,
            connectionKey = ::getConnectionKey,
            getLocalProjectId = ::getLocalProjectId,
            executionPlane = executionPlane,
        )
    }
    private val rawHistoryProcessor: SessionHistoryProcessor by lazyDelegate
    @Volatile private var keepAliveJob2: Job? = null
    private var sessionJob: Job? = null
    private var retryAction: (() -> Unit)? = null
    private var targetDeviceId: String? = null

    private val requestCounter = AtomicLong(0)
    private val vpsSessionService = VpsSessionService()
    private val seqWindowRegistry = SeqWindowRegistry()
    private val seqGate = SeqGate()
    /**
     * SupervisorJob keeps one failing child from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val sandboxObservation = AtomicReference(VpsSandboxObservation())

    @Volatile
    private var sandboxStatus: VpsSandboxStatus? = null

    companion object {
        private val LOCK = Any()
        private const val REMOTE_CONTROL_TAG = "accio_remote_control"

        private const val REASON_RECONNECT = "reconnect"
        private const val PREPARE_RESPONSE = "prepare_response"
        private const val STATUS_QUERY = "status_query"
        private const val SANDBOX_STATUS = "sandbox_status"
    }

    private sealed class Outcome {
        class Skipped(val skipReason: String, val error: RemoteCommandException) : Outcome()
        class Prepared(val deviceId: Long, val sessionId: String) : Outcome()
    }

    class ParsedPayload(val json: JSONObject?, val rawJson: String?) {

        companion object {
            val EMPTY: ParsedPayload = ParsedPayload(null, null)
        }
    }

    /**
     * The prepare runs lazily, so nothing starts until the connect slot is held. The slot is keyed
     * by this deferred and released in the finally block whatever the outcome.
     */
    private suspend fun prepareVpsReconnectCredentials(): Pair<String, String> {
        val prepare = scope.async(
            context = Dispatchers.IO,
            start = CoroutineStart.LAZY,
        ) {
            var remoteContext: RemoteContext? = null
            val result = runRecovery(
                trigger = REASON_RECONNECT,
                executionType = REASON_RECONNECT,
                onContext = { remoteContext = it },
            )
            // A failure is reported and rethrown, so getOrThrow below is reached only on success.
            result.onFailure { t ->
                reportFailure(
                    errCode = "reconnect_url_provider",
                    executionType = REASON_RECONNECT,
                    remoteContext = remoteContext,
                    throwable = t,
                    skipped = false,
                )
                throw t
            }
            val session = result.getOrThrow()
            applyPrepareSession(
                session = session,
                statusChanged = false,
            )
            // The session id is read after applyPrepareSession, so the URL and the returned pair
            // carry the id as it stands once the session is applied.
            val sessionId = getRemoteSessionId()
            logVerbose(
                getClientId(),
                "[RC_FLOW][Manager] connect_vps_prepare_success vpsDeviceId=${session.vpsDeviceId} sessionId=${session.sessionId} sandboxStatus=${session.sandboxStatus} expiresIn=${session.expiresIn}",
            )
            WsUrlBuilder.buildWsUrl(session.wsUrl, session.connectionToken, sessionId) to sessionId
        }

        // If the slot is busy, wait up to 180 s for the running recovery job, then try once more.
        // A timeout still falls through to that second attempt.
        var acquired = acquireVpsConnectSlot(prepare)
        if (!acquired) {
            reportPrepareSuppressed(
                trigger = REASON_RECONNECT,
                reason = "connection_operation_inflight",
            )
            // Wait for the operation holding the slot, then try to acquire it once more.
            val inFlight = withContext(Dispatchers.Main.immediate) { getActiveRecoveryJob() }
            withTimeoutOrNull(180_000L) { inFlight.join() }
            acquired = acquireVpsConnectSlot(prepare)
        }
        if (!acquired) {
            // The deferred was never started, so cancelling it here runs none of the prepare work.
            prepare.cancel()
            throw RemoteCommandException(
                RemoteErrorCode.EXECUTION_ERROR.code,
                "VPS reconnect prepare suppressed by another connect operation",
            )
        }

        prepare.start()
        val result = try {
            prepare.await()
        } catch (e: CancellationException) {
            prepare.cancel(e)
            coroutineContext.ensureActive()
            throw RemoteCommandException(
                RemoteErrorCode.EXECUTION_ERROR.code,
                e.message ?: "VPS reconnect prepare cancelled",
            )
        } finally {
            releaseVpsConnectSlot(prepare)
        }
        return result
    }

    /**
     * At most one pending restart: the call is dropped while an earlier one is still active.
     */
    private fun scheduleVpsRestartAfter(inFlight: Job, trigger: String) {
        val keepAliveJob = keepAliveJob2
        if (keepAliveJob?.isActive == true) return
        val localKeepAliveJob = scope.launch {
            val joined = withTimeoutOrNull(180_000L) {
                inFlight.join()
                true
            }
            // A join timeout is only logged; the restart check still runs afterwards.
            if (joined == null) {
                logError(
                    getClientId(),
                    "[RC_FLOW][Manager] vps_restart_retry_join_timeout trigger=$trigger sessionId=${getConnectionKey().orEmpty()}",
                )
            }
            // Cleared before the checks so a later call can schedule again, even if this one
            // returns early.
            keepAliveJob2 = null
            // Sandbox is already active and connected: clear the recovery state instead of restarting.
            if (sandboxStatus == VpsSandboxStatus.ACTIVE &&
                wsClient.connectionState.value is WsConnectionState.Connected
            ) {
                _vpsRecoveryState.value = VpsRecoveryState()
                return@launch
            }
            scheduleRecovery(trigger = trigger)
        }
        keepAliveJob2 = localKeepAliveJob
    }

    private fun startConnectionStateObserving() {
        if (this.linkType != RcLinkType.VPS) return
        observerJob?.let { if (it.isActive) return }
        // One observer at a time, and only for VPS links.
        observerJob = scope.launch {
            wsClient.connectionState.collect { newState ->
                val currentState = uiStateRef.get()
                val oldWsUiState = currentState.wsConnectionState
                val newWsUiState = newState.toUiState()
                // Both flags are true only on a transition into Connected from any other state,
                // not on repeated Connected emissions.
                val isRestored = newWsUiState is WsUiState.Connected && oldWsUiState !is WsUiState.Connected
                val shouldReportWsSessionReady = newWsUiState is WsUiState.Connected &&
                    oldWsUiState !is WsUiState.Connected
                // A retry trigger survives only an abnormal close (code other than 1000) that is a
                // control-plane failure, or that follows a reported connect result or an already
                // pending trigger. The trigger taken from the reason wins over the pending one;
                // any other state clears it.
                val nextPendingConnectRetryTrigger = if (
                    newState is WsConnectionState.Disconnected &&
                    newState.code != 1000 &&
                    (newState.reason.isConnectControlPlaneFailure() ||
                        currentState.wsConnectResultReported ||
                        currentState.pendingConnectRetryTrigger != null)
                ) {
                    newState.reason.toConnectControlPlaneTriggerOrNull()
                        ?: currentState.pendingConnectRetryTrigger
                } else {
                    null
                }
                val updatedState = currentState.copy(
                    wsConnectionState = newWsUiState,
                    pendingConnectRetryTrigger = nextPendingConnectRetryTrigger,
                    wsSessionInitializing = if (shouldReportWsSessionReady) false else currentState.wsSessionInitializing,
                    wsSessionReady = currentState.wsSessionReady || shouldReportWsSessionReady,
                )
                updateStateRef(updatedState)
                if (newState is WsConnectionState.Disconnected) {
                    // A clean close needs both code 1000 and the reason "Normal closure"
                    // (case-insensitive). It is reported as idle; everything else is reported as
                    // disconnected.
                    val normalClose =
                        newState.code == 1000 && newState.reason.equals("Normal closure", true)
                    reportControlPlaneStatus(
                        WsControlPlaneStatusPayload(
                            connectionId = effectiveWsSessionId(),
                            event = if (normalClose) "normal_closure" else "disconnected",
                            controlPlaneState = if (normalClose) "idle" else "disconnected",
                            code = newState.code,
                            reason = newState.reason.takeIf { it.isNotBlank() },
                            explicitDisconnect = false,
                        ),
                        flushBoundInbox = false,
                    )
                }
                // Abnormal closes that are not control-plane failures surface as an error, and the
                // retry action reconnects the session socket.
                if (newState is WsConnectionState.Disconnected &&
                    newState.code != 1000 &&
                    !newState.reason.isControlPlaneFailureReason()
                ) {
                    logWarn(getClientId(), "[RC_FLOW][Manager] ws_error", newState.reason)
                    retryAction = { connectSessionWs() }
                    val ui = currentState.copy(errorMessage = newState.reason)
                    updateStateRef(ui)
                } else if (newState is WsConnectionState.Connected && currentState.errorMessage != null) {
                    logDebugRemoteControl(
                        getClientId(),
                        "[RC_FLOW][Manager] clear_error_toast reason=ws_connected exec=vps wsConn=connected",
                    )
                    val ui = currentState.copy(
                        errorMessage = null,
                    )
                    updateStateRef(ui)
                    retryAction = null
                }
                if (isRestored) enterIdleAndPull(trigger = "ws_restored")

                // Restart after a normal closure only when no retry, keep-alive or pending restart
                // job is active, so two restarts never overlap.
                if (linkType == RcLinkType.VPS &&
                    newState is WsConnectionState.Disconnected &&
                    newState.code == 1000 &&
                    newState.reason.equals("Normal closure", ignoreCase = true) &&
                    retrySessionFrameJob?.isActive != true &&
                    keepAliveJob?.isActive != true &&
                    keepAliveJob2?.isActive != true
                ) {
                    scheduleNormalClosureRestart()
                }
            }
        }
    }
}
