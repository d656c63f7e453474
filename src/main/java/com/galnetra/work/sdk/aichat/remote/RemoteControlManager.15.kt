package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.AccioWorkSpaceVO
import com.galnetra.work.sdk.aichat.remote.model.AgentPluginBindingWire
import com.galnetra.work.sdk.aichat.remote.model.AgentPluginBindings
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandResponse
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.model.SpacePayloadParser
import com.galnetra.work.sdk.aichat.remote.model.VpsRecoveryState
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.websocket.WsClient
import com.galnetra.work.sdk.aichat.remote.websocket.WsNetworkMonitor
import com.galnetra.work.sdk.aichat.ws.seq.GapRecoveryController
import com.galnetra.work.sdk.aichat.ws.seq.SeqGate
import com.galnetra.work.sdk.aichat.ws.seq.SeqWindowRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import unnamed.CoroutineDispatchers
import unnamed.Logger2
import unnamed.RemoteStateHolder
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.Lazy

class RemoteControlManager {
    sealed class Outcome {
        class Skipped(
            val skipReason: String,
            val error: RemoteCommandException,
        ) : Outcome()

        class Ready(
            val deviceId: Long,
            val sessionId: String,
        ) : Outcome()
    }

    @Volatile
    private var sandboxStatus: VpsSandboxStatus? = null

    private var lastUpdateMs: Long = 0L

    @Volatile
    private var spaceSnapshot: RemoteSpaceSnapshot? = null

    private var pendingRetry: (() -> Unit)? = null

    private var snapshotListener: ((RemoteSpaceSnapshot) -> Unit)? = null

    private var workSpace: AccioWorkSpaceVO? = null

    @Volatile
    private var legacyPluginConnectionKey: String? = null

    private var connectionJob: Job? = null

    val linkType: RcLinkType

    private val logTag: String

    private val wsClient: WsClient

    private val snapshotRevision: AtomicLong

    private val vpsSessionService: VpsSessionService

    private val seqWindowRegistry: SeqWindowRegistry

    val stateHolder: RemoteStateHolder

    private val seqGate: SeqGate

    private val scope: CoroutineScope

    private val gapRecoveryLazy: Lazy<GapRecoveryController>

    private val recoveryState: MutableStateFlow<VpsRecoveryState>

    private var vpsVersion: String

    private val connectGuard: AtomicBoolean

    private val lock: Any

    private val agentBindingsSupported: MutableStateFlow<Boolean>

    /**
     * Installs the checks and the prepare step that the WebSocket client runs before connecting,
     * then starts observing messages.
     */
    fun ensureVpsConnectPrepared() {
        wsClient.setNetworkAvailabilityCheck {
            canReconnect()
        }
        wsClient.setPrepareAction {
            // Checks run in order: a stopped client fails as SESSION_KICKED before any network or
            // readiness check. Any throw here aborts this connect attempt.
            if (wsClient.isStoppedFlag()) {
                throw RemoteCommandException(RemoteErrorCode.SESSION_KICKED)
            }
            if (!WsNetworkMonitor.isNetworkUsable()) {
                throw RemoteCommandException(RemoteErrorCode.NETWORK_ERROR)
            }
            if (!isReadyNow()) {
                reportCycleFailure("url_provider", REASON_RECONNECT)
                throw RemoteCommandException(RemoteErrorCode.AUTH_REQUIRED)
            }
            // The guard is cleared only after every check passes, just before waiting for status.
            connectGuard.set(false)
            awaitStatus()
        }
        startMessageObserving()
    }

    val gapRecovery: GapRecoveryController get() = gapRecoveryLazy.value

    /**
     * Parses [source] into a snapshot, stores it and notifies the listener.
     * Returns null when [expectedRevision] no longer matches or the payload holds no snapshot.
     */
    fun snapshotFromResult(
        source: Any?,
        requireVpsIdentity: Boolean = false,
        expectedRevision: Long? = null,
        requireVpsAccount: Boolean = false,
    ): RemoteSpaceSnapshot? =
        synchronized(snapshotRevision) {
            // A caller holding an older revision gets null, so a result that was requested before
            // a newer snapshot was stored can't overwrite it.
            if (expectedRevision != null && expectedRevision != snapshotRevision.get()) {
                return@synchronized null
            }
            // Requiring the VPS identity also requires the account, so the second argument is true
            // whenever requireVpsIdentity is.
            val snapshot = SpacePayloadParser.observation(
                source,
                requireVpsAccount || requireVpsIdentity,
                requireVpsIdentity,
            ) ?: return@synchronized null
            spaceSnapshot = snapshot
            // The revision is bumped only after a snapshot is stored, so callers that pass
            // expectedRevision see a mismatch once any newer snapshot lands.
            snapshotRevision.incrementAndGet()
            // The listener runs while the revision lock is held, so it must not call back into
            // this method on another thread and wait for it.
            snapshotListener?.invoke(snapshot)
            snapshot
        }

    fun restartVpsSession(trigger: String) {
        if (linkType != RcLinkType.VPS) return
        if (shouldSkipEntry("vps_restart")) return
        // When offline, the restart itself is handed over as the retry to run later.
        if (skipIfOffline("vps_restart") { restartVpsSession(trigger) }) return

        scope.launch {
            if (!isReadyNow()) {
                reportCycleFailure("session_restart", trigger)
                markRecoveryReason("SANDBOX_SESSION_RESTART_FAILED")
                Logger2.logVerbose(logTag, "[RC_FLOW][Manager] vps_restart_skip_login_not_ready sessionId=${connectionKey ?: ""}")
                return@launch
            }

            connectGuard.set(false)
            // An operation already in flight takes over this restart.
            val activeJob = getActiveRecoveryJob()
            if (activeJob != null) {
                notifyStateChange(trigger = trigger, reason = "connection_operation_inflight")
                trackJobCancel(activeJob, trigger = trigger)
                return@launch
            }

            Logger2.logInfo(
                logTag,
                "[RC_FLOW][Manager] vps_restart_start sessionId=${connectionKey ?: ""} vpsDeviceId=${lastSeq ?: 0L} ws=${wsClient.connectionState.value}",
            )
            recoveryState.value =
                recoveryState.value.copy(
                    phase = VpsRecoveryState.Phase.RESTARTING,
                    reason = null,
                )

            // Created lazily so it is stored as the reconnect job before it starts running.
            val newJob =
                scope.launch(CoroutineDispatchers.background(), CoroutineStart.LAZY) {
                    awaitStatus()
                }
            setReconnectJob(newJob)
            newJob.start()
        }
    }

    fun setSnapshotListener(listener: ((RemoteSpaceSnapshot) -> Unit)?) {
        snapshotListener = listener
    }

    private fun applyWorkSpaceResponse(response: RemoteCommandResponse): Boolean {
        val snapshot = snapshotFromResult(response.data?.result) ?: return false
        val vo = AccioWorkSpaceVO.parse(
            mapOf(
                "kind" to snapshot.identity.kind.raw,
                "teamId" to snapshot.identity.teamId,
                "teamName" to snapshot.teamName,
                "role" to snapshot.role,
            ),
        )
        val previous = synchronized(lock) {
            // Another response may have replaced the snapshot after parsing; the stale one must
            // not set the workspace.
            if (spaceSnapshot != snapshot) return false
            workSpace.also {
                workSpace = vo
            }
        }
        // Reports a change only when an earlier workspace existed with a different identity; the
        // first workspace returns false.
        return previous != null && previous.identity != vo.identity
    }

    suspend fun setPluginBinding(
        agentId: String,
        pluginId: String,
        enabled: Boolean,
        conversationId: String?,
    ): Result<AgentPluginBindings> = runCatching {
        require(agentId.isNotBlank()) { "agentId is required" }
        require(pluginId.isNotBlank()) { "pluginId is required" }
        // The key taken before sending is checked after each reply, so a reply that arrives after
        // the connection changed fails instead of being applied.
        val targetSessionId = buildLogKey()
        if (isAgentEnabled()) {
            try {
                val params = AgentPluginBindingWire.params(agentId, conversationId) +
                    mapOf("pluginId" to pluginId, "enabled" to enabled)
                val response = sendCommand("agent.pluginBindings.toggle", params)
                check(targetSessionId == buildLogKey()) { "Plugin binding connection changed" }
                return@runCatching AgentPluginBindingWire.parse(response, agentId, true).also {
                    // A toggle through the agent command must carry a revision; a reply without
                    // one is a failure.
                    checkNotNull(it.revision) { "Plugin toggle response has no revision" }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown at once, without falling back to the legacy toggle.
                if (e is CancellationException) throw e
                // Peers without the agent binding command fall back to the legacy toggle.
                if ((e as? RemoteCommandException)?.errorCode != "UNKNOWN_EVENT") throw e
                check(targetSessionId == buildLogKey()) { "Plugin binding connection changed" }
                // Records which connection lacks the agent command and marks agent bindings as
                // unsupported.
                legacyPluginConnectionKey = targetSessionId
                agentBindingsSupported.value = false
            }
        }
        // The legacy toggle is scoped to a conversation, so it can't run without one.
        require(!conversationId.isNullOrBlank()) { "Legacy Plugin changes require a conversationId" }
        val params = mapOf(
            "agentId" to agentId,
            "conversationId" to conversationId,
            "pluginId" to pluginId,
            "enabled" to enabled,
        )
        val response = sendCommand("plugin.toggle", params)
        check(targetSessionId == buildLogKey()) { "Plugin binding connection changed" }
        AgentPluginBindingWire.parse(response, agentId, false)
    }

    fun setVpsVersion(version: String) {
        // Values that differ only by surrounding whitespace count as unchanged. An empty version
        // is logged as "none".
        val normalized = version.trim()
        if (normalized == vpsVersion) return
        val old = vpsVersion
        vpsVersion = normalized
        Logger2.logVerbose(logTag, "[RC_FLOW][Manager] vps_version_updated previous=${old.ifEmpty { "none" }} version=${normalized.ifEmpty { "none" }}")
    }

    fun markRestartFailed(reasonCode: String) {
        val current = recoveryState.value
        // Only a restart in progress can fail; a late failure leaves every other phase as it is.
        if (current.phase != VpsRecoveryState.Phase.RESTARTING) return
        recoveryState.value =
            current.copy(
                phase = VpsRecoveryState.Phase.FAILED,
                reason = reasonCode,
            )
    }

    fun disconnectVps() {
        // Keep-alive is stopped before the client is destroyed.
        stopVpsKeepAlive()
        wsClient.destroy()
    }

    companion object {
        const val REASON_RECONNECT = "reconnect"
        const val REASON_READINESS_REPAIR = "readiness_repair"
        const val STATUS_QUERY = "status_query"
        const val STALE_TRACE_SUPERSEDED = "stale_trace_superseded"
        const val PREPARE_REQUEST_ID_MISMATCH = "prepare_request_id_mismatch"
        const val PREPARE_SESSION = "prepare_session"
        const val FIVE_MINUTES_MS = 300_000L
        const val FIFTEEN_SECONDS_MS = 15_000L
        val LOCK = Any()
    }
}
