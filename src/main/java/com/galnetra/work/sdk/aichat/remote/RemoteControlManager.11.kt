package com.galnetra.work.sdk.aichat.remote

import android.os.SystemClock
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsPrepareSession
import com.galnetra.work.sdk.aichat.remote.model.VpsReadyTrace
import com.galnetra.work.sdk.aichat.remote.model.VpsRecoveryState
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxObservation
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.telemetry.WorkTelemetry
import com.galnetra.work.sdk.aichat.remote.websocket.WsClient
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessage
import com.galnetra.work.sdk.aichat.ws.seq.SeqGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import unnamed.DplLogger
import unnamed.n33

class RemoteControlManager {
    lateinit var wsClient: WsClient
    val seqGate = SeqGate()

    lateinit var recoveryState: MutableStateFlow<VpsRecoveryState>

    @Volatile
    var sandboxStatus: VpsSandboxStatus? = null

    fun handleWsMessage(msg: WsMessage) {
        when (msg) {
            is WsMessage.SandboxStatusChanged -> {
                // A missing vpsDeviceId is logged as 0.
                DplLogger.logVerbose(this.logTag, "[RC_FLOW][Manager] sandbox_status_message status=${msg.payload.status.value} vpsDeviceId=${this.vpsDeviceId ?: 0L}")
                reportVpsStatus(msg.payload.status, "websocket", sessionId = msg.payload.sessionId)
            }

            is WsMessage.DeviceUnpaired -> {
                DplLogger.logInfo(this.logTag, "[RC_FLOW][Manager] device_unpaired_message targetDeviceId=${this.targetDeviceId ?: ""} payloadDevice=${msg.payload.deviceId} payloadTarget=${msg.payload.targetDeviceId ?: ""}")
                // Sequence state is dropped before the callback, so a later pairing starts with no
                // stale sequence numbers.
                seqGate.clearAll()
                onDeviceUnpaired?.invoke()
            }

            is WsMessage.DeviceOfflineNotify -> {
                // A non-blank text id wins, otherwise the numeric id is used.
                val offlineDeviceId = msg.payload.deviceIdText.takeIf { !it.isBlank() }
                    ?: msg.payload.deviceId
                val offlineTargetDeviceId = msg.payload.targetDeviceIdText.takeIf { !it.isBlank() }
                    ?: msg.payload.targetDeviceId
                DplLogger.logInfo(this.logTag, "[RC_FLOW][Manager] device_offline_message targetDeviceId=${this.targetDeviceId ?: ""} payloadDevice=$offlineDeviceId payloadTarget=$offlineTargetDeviceId")
                retryAction?.invoke()
            }

            is WsMessage.SessionKicked -> {
                DplLogger.logInfo(this.logTag, "[RC_FLOW][Manager] session_kicked_message targetDeviceId=${this.targetDeviceId ?: ""} payloadTarget=${msg.payload.targetDeviceIdText ?: ""}")
                // Same ordering as for an unpair: sequence state is cleared before cancelling.
                seqGate.clearAll()
                onCancel?.invoke()
            }

            else -> Unit
        }
    }

    fun updateReadyTrace(status: VpsSandboxStatus, source: String?) {
        // Lock-free update: retries until the trace is swapped without a concurrent writer in
        // between. A null trace means nothing is being traced, so the status is dropped.
        while (true) {
            val currentTrace = readyTrace.get() ?: return
            val nextTrace = currentTrace.copy(
                observedStatus = status.value,
                observedSource = source.takeIf { status == VpsSandboxStatus.ACTIVE },
                warmingCycle = recoveryState.value.warmingCycle
            )
            if (readyTrace.compareAndSet(currentTrace, nextTrace)) return
        }
    }

    fun logReadyTrace(
        trace: VpsReadyTrace,
        terminalReason: String?
    ) {
        RemoteEventReporter.reportVpsReadyCancelFromTrace(
            mode = linkType,
            trace = trace,
            terminalReason = terminalReason,
            currentVpsDeviceId = vpsDeviceId?.toString()
        )
    }

    fun tryConnectVps(session: VpsPrepareSession, trigger: String): Boolean {
        // An in-flight connect is already tracked, so no second connect is started.
        if (isEntryTracked("connect_vps_ws")) return false
        val currentState = wsClient.state.value
        return when (currentState) {
            is WsConnectionState.Disconnected, is WsConnectionState.Failed -> {
                connectVpsWebSocket(session, trigger)
                true
            }
            else -> {
                // On an open socket the VPS session is adopted directly, without offline recovery.
                // While the socket is still connecting, only the prepare session is applied.
                val sessionAdopted = currentState is WsConnectionState.Connected
                if (sessionAdopted) {
                    applyVpsSession(session, allowRecoveryOnOffline = false)
                } else {
                    applyPrepareSession(session)
                }
                WorkTelemetry.emitEvent(
                    eventName = "vps_ws_connect_skipped",
                    attrs = mapOf(
                        "rcLinkType" to linkType.name,
                        "trigger" to trigger,
                        "reason" to "ws_already_${currentState::class.simpleName.orEmpty().lowercase()}",
                        "sessionAdopted" to sessionAdopted,
                        "connectionCycleId" to wsClient.connectionCycleId,
                        "prepareRequestId" to wsClient.activePrepareRequestId(),
                        "vpsSessionId" to session.sessionId,
                    ),
                )
                // No new handshake will report status here, so an open socket is asked for it
                // explicitly.
                if (currentState is WsConnectionState.Connected) {
                    requestStatusQuery("ws_connect_skipped")
                }
                // False tells the caller that no new connection was started.
                false
            }
        }
    }

    fun getSpaceSnapshot(): RemoteSpaceSnapshot? = spaceSnapshot

    var targetDeviceId: String? = null
    lateinit var linkType: RcLinkType
    lateinit var logTag: String

    lateinit var scope: CoroutineScope
    var statusJob: Job? = null
    var vpsDeviceId: Long? = null
    @Volatile private var spaceSnapshot: RemoteSpaceSnapshot? = null
    lateinit var readyTrace: AtomicReference<VpsReadyTrace?>
    var retryAction: (() -> Unit)? = null

    lateinit var sandboxObservation: AtomicReference<VpsSandboxObservation?>
    lateinit var currentEpoch: AtomicLong

    var onSandboxStatus: ((VpsSandboxStatus) -> Unit)? = null
    var onCancel: (() -> Unit)? = null
    var onDeviceUnpaired: (() -> Unit)? = null

    /** Handle VPS sandbox status message from WebSocket or status check. */
    fun handleVpsSandboxStatus(
        status: VpsSandboxStatus,
        statusSource: String?,
        triggerRecoveryOnOffline: Boolean,
        sessionId: String? = null
    ) {
        val handleStartMs = SystemClock.elapsedRealtime()
        // Stage timestamps stay 0 for stages that were never reached, e.g. when the lock wait or a
        // callback throws.
        var lockAcquiredMs = 0L
        var sessionUpdatedMs = 0L
        var probeUpdatedMs = 0L
        var statePublishedMs = 0L
        var callbackReturnedMs = 0L
        // Stays false if any step in the locked block throws. The finally block then still reports
        // the timings, but omits postCallbackMs.
        var completed = false
        var connectionCycleId: String? = null
        try {
            // Status, observation and callbacks are updated under one monitor, so concurrent
            // websocket and status-check results cannot interleave.
            synchronized(this) {
                lockAcquiredMs = SystemClock.elapsedRealtime()
                connectionCycleId = wsClient.connectionCycleId
                // Only an ACTIVE status on a VPS link carries a session id worth adopting.
                if (linkType == RcLinkType.VPS && status == VpsSandboxStatus.ACTIVE) {
                    updateSessionId(sessionId)
                }
                sessionUpdatedMs = SystemClock.elapsedRealtime()
                // The epoch is read before the observation is published, which stamps the
                // observation with the generation it belongs to.
                val generation = currentEpoch.get()
                sandboxStatus = status
                RemoteEventReporter.onSandboxStatusChanged(status.value)
                probeUpdatedMs = SystemClock.elapsedRealtime()
                sandboxObservation.set(
                    VpsSandboxObservation(
                        status = status,
                        source = statusSource.takeIf { status == VpsSandboxStatus.ACTIVE },
                        generation = generation
                    )
                )
                statePublishedMs = SystemClock.elapsedRealtime()
                // The callback runs while the monitor is held. Its time is measured as callbackMs.
                onSandboxStatus?.invoke(status)
                callbackReturnedMs = SystemClock.elapsedRealtime()
                when (status) {
            VpsSandboxStatus.ACTIVE -> {
                // Must run before recoveryState is reset below, because it copies the current
                // warmingCycle into the trace.
                updateReadyTrace(status, statusSource)
                emitReadyTrace("sandbox_status")
                onVpsReadyRecovered("sandbox_status")
                recoveryState.value = VpsRecoveryState()
                startVpsKeepAlive()
            }
            VpsSandboxStatus.OFFLINE -> {
                stopVpsKeepAlive()
                // Invalidated before the trace update, so reports tied to the old generation are
                // dropped.
                RemoteEventReporter.invalidateGeneration()
                updateReadyTrace(status, statusSource)
                // Once recovery has reached FAILED, further OFFLINE reports do not restart it.
                if (triggerRecoveryOnOffline &&
                    recoveryState.value.phase != VpsRecoveryState.Phase.FAILED
                ) {
                    triggerRecovery()
                }
            }
            VpsSandboxStatus.WARMING -> {
                stopVpsKeepAlive()
                updateReadyTrace(status, statusSource)
            }
                }
                completed = true
            }
        } finally {
            val handleEndMs = SystemClock.elapsedRealtime()
            // This finally block runs after the synchronized block has exited, so holdsLock is
            // true only when the caller already held this monitor re-entrantly. Cost telemetry is
            // skipped then, and for every source other than "websocket".
            if (statusSource == "websocket" && !Thread.holdsLock(this)) {
                val traceFields = buildMap {
                    connectionCycleId?.let { put("connectionCycleId", it) }
                    sessionId?.takeIf { it.isNotBlank() }?.let { put("sessionId", it) }
                    put("rcLinkType", linkType.name)
                    put("sandboxStatus", status.value)
                    put("statusSource", statusSource)
                    put("handleStartMs", handleStartMs.toString())
                    put("handleEndMs", handleEndMs.toString())
                    put("costTime", (handleEndMs - handleStartMs).toString())
                    put("completed", completed.toString())
                    diffIfPositive(lockAcquiredMs, handleStartMs)?.let { put("lockWaitMs", it.toString()) }
                    diffIfPositive(sessionUpdatedMs, lockAcquiredMs)?.let { put("sessionUpdateMs", it.toString()) }
                    diffIfPositive(probeUpdatedMs, sessionUpdatedMs)?.let { put("probeUpdateMs", it.toString()) }
                    diffIfPositive(statePublishedMs, probeUpdatedMs)?.let { put("statePublishMs", it.toString()) }
                    diffIfPositive(callbackReturnedMs, statePublishedMs)?.let { put("callbackMs", it.toString()) }
                    if (completed) {
                        diffIfPositive(handleEndMs, callbackReturnedMs)?.let { put("postCallbackMs", it.toString()) }
                    }
                }
                // Only VPS ACTIVE costs are sent immediately. Other costs use the default
                // reporting.
                val reportNow = linkType == RcLinkType.VPS && status == VpsSandboxStatus.ACTIVE
                val summaryMessage = "sandbox_status_cost " +
                    "cycleId=${connectionCycleId.orEmpty()} " +
                    "status=${status.value} " +
                    "statusSource=$statusSource " +
                    "startMs=$handleStartMs " +
                    "endMs=$handleEndMs " +
                    "completed=$completed " +
                    "lockWaitMs=${diffIfPositive(lockAcquiredMs, handleStartMs)} " +
                    "sessionUpdateMs=${diffIfPositive(sessionUpdatedMs, lockAcquiredMs)} " +
                    "probeUpdateMs=${diffIfPositive(probeUpdatedMs, sessionUpdatedMs)} " +
                    "statePublishMs=${diffIfPositive(statePublishedMs, probeUpdatedMs)} " +
                    "callbackMs=${diffIfPositive(callbackReturnedMs, statePublishedMs)} " +
                    "postCallbackMs=${if (completed) diffIfPositive(handleEndMs, callbackReturnedMs) else null} " +
                    "acquiredMs=$lockAcquiredMs " +
                    "sessionUpdatedMs=$sessionUpdatedMs " +
                    "probeUpdatedMs=$probeUpdatedMs " +
                    "statePublishedMs=$statePublishedMs " +
                    "callbackReturnedMs=$callbackReturnedMs " +
                    "thread=${Thread.currentThread().name}"
                // Telemetry and logging are moved off the calling thread, so the handler does not
                // wait on them.
                scope.launch(n33.c()) {
                    WorkTelemetry.emitEvent(
                        eventName = "vps_sandbox_status_handle_cost",
                        attrs = traceFields,
                        reportNow = reportNow
                    )
                    DplLogger.logInfo(logTag, summaryMessage)
                }
            }
        }
    }

}
