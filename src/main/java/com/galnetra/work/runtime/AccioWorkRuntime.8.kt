package com.galnetra.work.runtime

import android.app.Application
import android.os.SystemClock
import com.galnetra.work.aichat.bridge.RemoteControlTransport
import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.model.AccioWorkSpaceVO
import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.telemetry.WorkTelemetry
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.space.SpaceTelemetry
import com.galnetra.work.space.isVpsSwitchNeeded
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import unnamed.AppSpaceCache
import unnamed.AppSpaceManager
import unnamed.ConnectionTokenStore
import unnamed.DeviceDecisionTracker
import unnamed.DplLogger
import unnamed.MismatchAlertPolicy
import unnamed.PendingSwitch
import unnamed.RcPcDeviceChecks
import unnamed.RegionCheckResult
import unnamed.RegionValidator
import unnamed.SdkConstants
import unnamed.SpaceCheckLimiter
import unnamed.SpaceSnapshotCache
import unnamed.WorkspaceRuntimeTracker

object AccioWorkRuntime {
    @Volatile
    var featureRefreshDelegate: AccioWorkFeatureRefreshDelegate? = null
    private var lastSyncKey: String? = null
    @Volatile
    private var activeBinding: PendingSwitch? = null
    @Volatile
    private var pendingSnapshot: Deferred<Result<RemoteSpaceSnapshot>>? = null
    private var cachedSessionState: SpaceSnapshotCache? = null
    private var cachedSnapshot: RemoteSpaceSnapshot? = null
    private var pairingJob: Job? = null
    @Volatile
    private var activeNotice: ActiveNotice? = null
    const val KEY_LAST_DEVICE_NAME = "last_device_name"
    const val KEY_LAST_DEVICE_PAIRED = "last_device_paired"
    const val KEY_PREFIX_CONVERSATION_LIST_RAW = "conversation_list_raw_"
    const val KEY_PREFIX_BYPASS_SANDBOX = "bypass_sandbox_"
    const val KEY_PREFIX_DATE_CONVS = "date_convs_"
    const val PAGE_SIZE = 20
    const val DATE_PAGE_SIZE = 20
    const val MIN_PAGE_SIZE = 10
    const val SHORT_INTERVAL_MS = 5000L
    const val LONG_INTERVAL_MS = 60000L
    @Volatile
    private var initialized = false
    private var application: Application? = null
    lateinit var pcManager: RemoteControlManager
        private set
    lateinit var vpsManager: RemoteControlManager
        private set
    lateinit var transport: RemoteControlTransport
        private set
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val tokenStore = ConnectionTokenStore()
    private val regionChecker = DeviceDecisionTracker()
    val pairingState: MutableStateFlow<PairingState> = MutableStateFlow(PairingState.Idle)
    private val regionMismatchEvents = MutableSharedFlow<PcRegionMismatch>(extraBufferCapacity = 1)
    val workspaceReadyEvents: MutableSharedFlow<AccioWorkSpaceVO> =
        MutableSharedFlow(extraBufferCapacity = 1)
    private val deviceMatcher = AppSpaceCache()
    @Volatile
    private var currentLinkType = RcLinkType.PC
    private val linkStates = mutableMapOf<RcLinkType, SpaceCheckLimiter>()
    private val linkJobs = mutableMapOf<RcLinkType, Job>()
    private val activeLinks = mutableSetOf<RcLinkType>()
    private val selectedPcEvents = MutableSharedFlow<ActiveNotice>(extraBufferCapacity = 1)
    val pcReady: MutableStateFlow<Boolean>
    val connectionEnabled: MutableStateFlow<Boolean>
    val pcDeviceState: MutableStateFlow<RcPcDevice?>
    val vpsSandboxState: MutableStateFlow<VpsSandboxStatus>
    val dateLoadedCounts: MutableStateFlow<Map<String, Int>>
    private val listPayloadKeys: List<String>

    fun updateSelectedLinkType(linkType: RcLinkType) {
        val previous = currentLinkType
        currentLinkType = linkType
        WorkspaceRuntimeTracker.setSelectedRuntime(linkType.name.lowercase())
        if (previous != linkType) {
            // Dropping the job and limiter for the newly selected link lets its next check run
            // without waiting on old throttling or pending state.
            linkJobs.remove(linkType)?.cancel()
            linkStates.remove(linkType)
            // A pending switch binding is cleared on entering VPS unless a snapshot fetch is still
            // running for it.
            if (linkType == RcLinkType.VPS && pendingSnapshot?.isActive != true) {
                activeBinding?.clear()
            }
        }
        // The isInitialized guard avoids touching pcManager before it is assigned.
        if (previous != linkType && linkType == RcLinkType.PC && ::pcManager.isInitialized) {
            mainScope.launch { onPcConnected("link_type_change_pc") }
        }
        if (
            previous != linkType &&
            linkType == RcLinkType.VPS &&
            ::vpsManager.isInitialized &&
            vpsManager.connectionState.value is WsConnectionState.Connected
        ) {
            ioScope.launch { resumePendingVpsSwitch() }
        }
    }

    fun emitWorkspaceReadyIfChanged(accountId: String, snapshot: RemoteSpaceSnapshot) {
        val state = sessionStateFlow.value
        // Emits only when the session, the VPS connection and the manager's current snapshot all
        // agree with the given snapshot. A stale or mid-switch snapshot returns here.
        if (
            state.accountId != accountId ||
            !state.isConnected ||
            state.isSwitching ||
            state.space != snapshot.identity ||
            vpsManager.connectionState.value !is WsConnectionState.Connected ||
            vpsManager.getSpaceSnapshot() != snapshot
        ) {
            return
        }
        // The key combines account, space, state version and connection key, so a reconnect or a
        // new state version counts as a change even when the space is the same.
        val key = "${accountId}|${state.space.stableKey}|${state.version}|${vpsManager.connectionKey}"
        if (lastSyncKey == key) {
            return
        }
        val workspace = getCurrentWorkspace() ?: return
        // The key is stored only when tryEmit succeeds. If the one-slot buffer is full, the event
        // is dropped, and a later call with the same key tries again.
        if (workspaceReadyEvents.tryEmit(workspace)) {
            lastSyncKey = key
        }
    }

    /**
     * Returns true only when a space mismatch made it disconnect the PC. It returns false when it
     * waits, when the spaces already match, and on stale or missing input.
     */
    suspend fun reconcilePcSpace(snapshot: RemoteSpaceSnapshot?, target: AppSpaceId): Boolean {
        val accountId = getCurrentAccountId() ?: return false
        if (accountId != AppSpaceManager.state.value.accountId) {
            return false
        }
        val linkType = RcLinkType.PC
        if (pcManager.connectionState.value !is WsConnectionState.Connected) {
            return false
        }
        // A snapshot that is no longer the manager's current one is stale and ignored.
        if (snapshot != null && snapshot != pcManager.getSpaceSnapshot()) {
            return false
        }
        val appState = AppSpaceManager.state.value
        if (snapshot == null) {
            return false
        }
        recordSnapshotLink(linkType, snapshot)
        WorkspaceRuntimeTracker.setSelectedRuntime(currentLinkType.name.lowercase())
        WorkspaceRuntimeTracker.updateScope(
            runtime = "pc",
            accountSpaceKey = "$accountId/${snapshot.identity.stableKey}",
            appSpaceKind = SpaceTelemetry.spaceKind(snapshot.identity.teamId),
            deviceId = pcManager.getConnectionEpoch().toString(),
            enabled = pcReady.value,
            decisionSource = "remote_observation",
        )
        if (appState.isSwitching) {
            WorkspaceRuntimeTracker.recordSyncDecision("pc", "wait", "app_switch_in_flight")
            return false
        }
        val trace = startSpaceTrace(
            runtime = linkType,
            spaceKey = snapshot.identity.stableKey,
        )
        // The relation to the target is filled in only while the trace still reports "unknown", so
        // the first observation wins.
        if (trace?.attributes()?.get("beforeRelation") == "unknown") {
            trace.attributes().put(
                "beforeRelation",
                if (snapshot.identity == target) "matched" else "mismatched",
            )
            trace.attributes().put("actualSpaceKind", SpaceTelemetry.spaceKind(snapshot.identity.teamId))
        }
        val key = buildConnectionContext(linkType)
        if (key != null) {
            val state = linkStates.getOrPut(linkType, ::SpaceCheckLimiter)
            state.record(key, SystemClock.elapsedRealtime())
        }
        if (appState.isConnected) {
            if (snapshot.identity == target) {
                WorkspaceRuntimeTracker.recordSyncDecision("pc", "already_aligned", "matched")
                trace?.report("success", mapOf("resolution" to "already_aligned"))
                activeNotice = null
                onLinkStateChanged(linkType)
                return false
            }
            DplLogger.logInfo(
                "AccioWork-Runtime",
                "[AppSpace] PC space mismatch: app=$target pc=${snapshot.identity}; suspending and disconnecting",
            )
            WorkspaceRuntimeTracker.recordSyncDecision("pc", "disconnect_pc", "mismatch")
            setPcReady(false)
            // The second argument is true when this PC link has not yet completed a verify.
            val pending = ActiveNotice(
                snapshot,
                !activeLinks.contains(linkType),
                accountId,
                pcManager.getTargetDeviceId(),
            )
            pcManager.getTargetDeviceId()?.let { deviceMatcher.put(accountId, it, snapshot.identity) }
            val sessionSnapshotUpdated = cachedSessionState?.updateSnapshotIfMatches(
                snapshot = snapshot,
                accountId = accountId,
                deviceId = pcManager.getTargetDeviceId(),
                appSpaceId = appState.space,
            ) == true
            if (sessionSnapshotUpdated) {
                cachedSnapshot = snapshot
            }
            // When the cached session state absorbed the mismatched snapshot, no notice is kept
            // and no event is sent. Otherwise the notice is kept and emitted below.
            activeNotice = pending.takeUnless { sessionSnapshotUpdated }
            // Pairing is stopped and reset before the active PC session is cancelled, so pairing
            // does not continue against the disconnected link.
            pairingJob?.cancel()
            pairingJob = null
            pairingState.value = PairingState.Idle
            pcManager.cancelActive("app_space_mismatch")
            trace?.report("success", mapOf("resolution" to "disconnect_pc"))
            if (!sessionSnapshotUpdated) {
                selectedPcEvents.tryEmit(pending)
            }
            return true
        }
        // While the app is not connected, the PC's space may be adopted as the initial one. In
        // that case, the state is reset and the VPS is reconciled against it.
        if (adoptInitialPcSpace(snapshot)) {
            resetState()
            onLinkStateChanged(linkType)
            reconcileConnectedVps()
        }
        return false
    }

    fun verifyConnectedPcSpace(refresh: Boolean): Job? {
        val linkType = RcLinkType.PC
        val manager = pcManager
        if (!initialized || sessionStateFlow.value.isSwitching || manager.connectionState.value !is WsConnectionState.Connected) {
            return null
        }
        val key = buildConnectionContext(linkType) ?: return null
        val state = linkStates.getOrPut(linkType, ::SpaceCheckLimiter)
        val existingJob = linkJobs[linkType]
        // The same connection key is already being checked by a live job, so that job is returned
        // instead of starting a duplicate.
        if (existingJob?.isActive == true && state.isPending(key)) {
            return existingJob
        }
        // The limiter decides whether this key may be checked again now. A null return means no
        // check was started.
        if (!state.allow(key, refresh, SystemClock.elapsedRealtime())) {
            return null
        }
        val spanReason = when {
            activeLinks.contains(linkType) -> "remote_change"
            else -> "reconnect"
        }
        val trace = startSpaceTrace(linkType, cause = spanReason)
        // The previous job is cancelled, so its catch clears its pending key before the new job
        // takes over.
        existingJob?.cancel()
        val job = mainScope.launch {
            try {
                val snapshot = manager.resolveSpaceSnapshot(refreshToken = false).getOrElse { error ->
                    linkStates[linkType]?.clearPending(key)
                    trace?.report(
                        "error",
                        mapOf(
                            "errorCode" to error::class.java.simpleName,
                            "errorMessage" to error.message,
                        ),
                    )
                    return@launch
                }
                // reconcilePcSpace returns true only when it disconnected the PC over a space
                // mismatch. Every other outcome is traced as "no change".
                if (!reconcilePcSpace(snapshot, AppSpaceManager.state.value.space)) {
                    trace?.completeWithoutChange("pc")
                }
                // Completing the key and marking the link active makes later verifies for this
                // link report "remote_change" instead of "reconnect".
                linkStates[linkType]?.complete(key)
                activeLinks.add(linkType)
            } catch (error: CancellationException) {
                linkStates[linkType]?.clearPending(key)
                trace?.report(
                    "cancelled",
                    mapOf("errorCode" to "CancellationException"),
                )
                // Cancellation is rethrown after the pending key is cleared, so the coroutine
                // still ends as cancelled.
                throw error
            } finally {
                // Removes the map entry only when the job stored there has already completed, so a
                // live job registered later for this link stays tracked.
                if (linkJobs[linkType]?.isCompleted == true) {
                    linkJobs.remove(linkType)
                }
            }
        }
        // mainScope uses Dispatchers.Main.immediate. When this is called on the main thread, the
        // job body can run up to its first suspension before it is stored here.
        linkJobs[linkType] = job
        return job
    }

    fun isReady(caller: String): Boolean {
        val ready = initialized
        return ready
    }

    fun ensureWsConnected() {
        // Returns without tracking anything when the runtime is not ready or the current target
        // device is bound.
        if (!isReady("ensureWsConnected") || isDeviceBound(pcManager.getTargetDeviceId())) return
        trackEvent("ensure_ws_connected_enter")
        if (pcManager.isWsConnected) { trackEvent("ensure_ws_connected_skip_session_kicked"); return }
        val wsState = pcManager.connectionState.value
        if (wsState is WsConnectionState.Connected || wsState is WsConnectionState.Connecting ||
            wsState is WsConnectionState.Reconnecting) {
            // An active or pending socket still gets the cached device version before returning.
            pcDeviceState.value?.let(pcManager::applyDeviceVersion)
            trackEvent("ensure_ws_connected_skip_active")
            return
        }
        val cached = pcDeviceState.value
        if (cached == null || !RcPcDeviceChecks.isDeviceOnlineAndPaired(cached)) {
            trackEvent("ensure_ws_connected_skip_no_ready_device")
            return
        }
        trackEvent("ensure_ws_connected_reconnect", cached.deviceId)
        // The cached device is connected only when it is not bound and passes the connect check
        // for this trigger.
        if (!isDeviceBound(cached.deviceId.toString()) && canConnectDevice(cached, "ensure_ws_connected")) {
            pcManager.connect(cached.deviceId, cached.utdid, pcVersion = cached.pcVersion)
        }
    }

    suspend fun reconcileVpsSpace(snapshot: RemoteSpaceSnapshot) {
        val accountId = getCurrentAccountId() ?: return
        // A snapshot that differs from the VPS manager's current one is stale and ignored.
        if (snapshot != vpsManager.getSpaceSnapshot()) {
            return
        }
        val appState = AppSpaceManager.state.value
        if (appState.accountId != accountId || vpsManager.connectionState.value !is WsConnectionState.Connected) {
            return
        }
        val runtime = RcLinkType.VPS
        recordSnapshotLink(runtime, snapshot)
        WorkspaceRuntimeTracker.setSelectedRuntime(currentLinkType.name.lowercase())
        WorkspaceRuntimeTracker.updateScope(
            runtime = "vps",
            accountSpaceKey = "$accountId/${snapshot.identity.stableKey}",
            appSpaceKind = SpaceTelemetry.spaceKind(snapshot.identity.teamId),
            deviceId = vpsManager.getConnectionEpoch().toString(),
            enabled = connectionEnabled.value,
            decisionSource = "remote_observation",
        )
        if (appState.isSwitching) {
            WorkspaceRuntimeTracker.recordSyncDecision("vps", "wait", "app_switch_in_flight")
            return
        }
        val trace = startSpaceTrace(
            runtime = runtime,
            spaceKey = snapshot.identity.stableKey,
        )
        if (trace?.attributes()?.get("beforeRelation") == "unknown") {
            trace.attributes().put(
                "beforeRelation",
                if (snapshot.identity == appState.space) "matched" else "mismatched",
            )
            trace.attributes().put("actualSpaceKind", SpaceTelemetry.spaceKind(snapshot.identity.teamId))
        }
        // A pending switch counts only while it still matches the current app state.
        val pendingSwitch = activeBinding?.takeIf { it.matches(appState) }
        if (pendingSwitch != null) {
            val job = pendingSnapshot
            // A snapshot fetch for the switch is still running, and its result will drive the next
            // step.
            if (job?.isActive == true) {
                return
            }
            // The VPS has not reached the switch target yet, so the switch is resumed instead of
            // completed.
            if (snapshot.identity != pendingSwitch.target) {
                WorkspaceRuntimeTracker.recordSyncDecision("vps", "wait", "pending_switch")
                resumePendingVpsSwitch()
                return
            }
            completePendingSwitch(accountId, null)
        }
        if (appState.isConnected && snapshot.identity != appState.space) {
            // The VPS shows a space other than the app's. The app space is recorded as the switch
            // target, and the switch is either sent now or deferred.
            activeBinding = PendingSwitch(accountId, appState.space, false, true)
            onLinkStateChanged(runtime)
            if (isVpsSwitchNeeded(appState, snapshot.identity, currentLinkType)) {
                WorkspaceRuntimeTracker.recordSyncDecision("vps", "switch_vps", "mismatch")
                resumePendingVpsSwitch()
            } else {
                WorkspaceRuntimeTracker.recordSyncDecision("vps", "defer_background", "mismatch")
                trace?.report("deferred", mapOf("resolution" to "defer_background"))
            }
            return
        }
        val remoteUpdated = AppSpaceManager.storeSnapshotStorage(accountId, snapshot)
        // Stored remote data changed for the space the app is already on, so the space and PC
        // state are rebuilt and the session refreshed.
        if (remoteUpdated && appState.isConnected && appState.space == snapshot.identity) {
            resetState()
            AppSpaceManager.reinitializeSpace(accountId)
            pcManager.resetSpaceState()
            refreshSession()
        }
        if (!appState.isConnected) {
            return
        }
        // While the app restores with PC selected, VPS alignment is deferred.
        if (appState.isRestoring && currentLinkType == RcLinkType.PC) {
            WorkspaceRuntimeTracker.recordSyncDecision("vps", "defer_background", "restoration")
            trace?.report("deferred", mapOf("resolution" to "defer_background"))
            return
        }
        // Only the call that completes synchronization resets state, emits readiness and forces a
        // PC space check.
        val synchronizationCompleted = AppSpaceManager.completeVpsSynchronization(accountId, snapshot.identity)
        if (synchronizationCompleted) {
            resetState()
            emitWorkspaceReadyIfChanged(accountId, snapshot)
            verifyConnectedPcSpace(true)
        }
        AppSpaceManager.applySnapshot(accountId, snapshot)
        WorkspaceRuntimeTracker.recordSyncDecision("vps", "already_aligned", "matched")
        if (trace != null) {
            trace.report("success", mapOf(
                "actualSpaceKind" to SpaceTelemetry.spaceKind(snapshot.identity.teamId),
                "resolution" to if (trace.attributes()["spaceSwitchSent"] == "true") "switch_vps" else "already_aligned",
            ))
        }
        onLinkStateChanged(runtime)
    }

    fun checkPcRegion(
        deviceId: Long,
        pcRegion: String?,
        trigger: String,
        emitMismatchEvent: Boolean,
        trackMismatchEventState: Boolean,
        userInitiatedPcConnection: Boolean,
    ): RegionCheckResult {
        val result = regionChecker.recordDecision(
            deviceId = deviceId,
            trigger = trigger,
            decision = RegionValidator.checkRegions(SdkConstants.getRegionName(), pcRegion),
            trackMismatchEventState = trackMismatchEventState,
        )
        val decision = result.decision
        // A missing region is reported as "UNKNOWN" in the mismatch event.
        val appRegion = decision.appRegion.value ?: "UNKNOWN"
        val pcRegionValue = decision.pcRegion.value ?: "UNKNOWN"
        // Telemetry is sent only for mismatches.
        if (result.isMismatch) {
            WorkTelemetry.emitEvent(
                eventName = "rc_pc_region_check",
                params = decision.telemetryFields(trigger, result.checkId),
            )
            decision.formatTelemetry(trigger = trigger, checkId = result.checkId)
        }
        // The policy gates the event on the caller's flag, whether the decision blocks, tracking
        // state, the selected link and whether the user started the PC connection.
        if (MismatchAlertPolicy.shouldEmitMismatch(
                emitMismatchEvent,
                decision.isBlocked,
                result.isTracked,
                currentLinkType,
                userInitiatedPcConnection,
            )
        ) {
            // With a one-slot buffer and no suspension, an event is dropped while a slow collector
            // still holds the previous one.
            regionMismatchEvents.tryEmit(
                PcRegionMismatch(
                    appRegion,
                    pcRegionValue,
                    decision.reason,
                    result.checkId,
                    regionMismatchMessage(pcRegionValue),
                    MismatchAlertPolicy.shouldPresentAlert(currentLinkType, userInitiatedPcConnection),
                ),
            )
        }
        return result
    }

    fun setFeatureRefreshDelegate(delegate: AccioWorkFeatureRefreshDelegate) {
        featureRefreshDelegate = delegate
    }

    fun recordSnapshotLink(link: RcLinkType, snapshot: RemoteSpaceSnapshot) {}

    /**
     * Serializes [value] and returns it when it is a JSON array, or the first array found
     * under one of [listPayloadKeys] when it is a JSON object.
     */
    fun extractJsonArray(value: Any?, scene: String): String? {
        if (value == null) {
            return null
        }
        val json = JSON.toJSONString(value) ?: return null
        val trimmed = json.trim()
        // The serialized text is already an array and is returned trimmed.
        if (trimmed.startsWith("[")) {
            return trimmed
        }
        if (!trimmed.startsWith("{")) {
            return null
        }
        return try {
            val jsonObject: JSONObject = JSON.parseObject(trimmed)
            // Keys are tried in list order, and the first value that serializes to an array wins.
            listPayloadKeys.firstNotNullOfOrNull { key ->
                jsonObject[key]?.let { JSON.toJSONString(it).trim() }?.takeIf { it.startsWith("[") }
            }
        } catch (e: Throwable) {
            null
        }
    }

    fun hasActiveToken(): Boolean {
        return tokenStore.hasActive()
    }
}
