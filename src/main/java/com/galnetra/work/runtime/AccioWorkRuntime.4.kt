package com.galnetra.work.runtime

import android.content.SharedPreferences
import com.galnetra.work.aichat.bridge.RemoteControlTransport
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.runtime.vo.ConversationVO
import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sdk.aichat.remote.model.AccioWorkSpaceVO
import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import com.alibaba.fastjson.JSON
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import unnamed.AgentFilter
import unnamed.AppSpaceCache
import unnamed.AppSpaceManager
import unnamed.ConversationConverter
import unnamed.LinkState
import unnamed.ModelVO
import unnamed.PendingSwitch
import unnamed.RuntimeGuards
import unnamed.TokenStore
import unnamed.WorkspaceRuntimeTracker

// Shared runtime state for the paired PC and the VPS link: home-screen cache restore, account changes,
// loaded counters and the pending VPS space switch.
object AccioWorkRuntime {
    const val MAX_ATTEMPTS = 10
    const val TIMEOUT_MILLIS = 5_000L
    const val DEFAULT_PORT = "9006"
    const val lastDevicePairedKey = "last_device_paired"
    const val lastDeviceNameKey = "last_device_name"
    const val conversationListRawPrefix = "conversation_list_raw_"
    const val bypassSandboxPrefix = "bypass_sandbox_"

    val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    lateinit var remoteManager: RemoteControlManager

    lateinit var vpsTransport: RemoteControlTransport

    val connectionEnabled: MutableStateFlow<Boolean>
    private val workSpaceUpdates: SharedFlow<AccioWorkSpaceVO> = workspaceReadyEvents
    private val homeReady: StateFlow<Boolean>
    @Volatile
    var currentLinkType: RcLinkType
    val pcDeviceState: MutableStateFlow<RcPcDevice?>
    val cachedPcDevice: MutableStateFlow<CachedPcDevice?>
    val bypassSandboxState: MutableStateFlow<Boolean>
    @Volatile
    var initialized2 = false
    val conversations: MutableStateFlow<List<ConversationVO>>
    val deviceMatcher = AppSpaceCache()
    val unreadCounts: MutableStateFlow<Map<String, Int>>
    private val conversationLoadedCounts: StateFlow<Map<String, Int>>
    val models: MutableStateFlow<List<ModelVO>>
    val modelsByLink: Map<RcLinkType, MutableStateFlow<List<ModelVO>>>
    val linkStates = mutableMapOf<RcLinkType, LinkState>()
    val activeLinks = mutableSetOf<RcLinkType>()
    private val snapshotEvents: SharedFlow<ActiveNotice> = mutableSnapshotEvents
    val sandboxStatus: StateFlow<VpsSandboxStatus>
    @Volatile
    var activeBinding: PendingSwitch? = null
    val linkDeviceIds = mutableMapOf<RcLinkType, String>()

    /**
     * Notifies linkTypeListener once per distinct link identity, not on every state change. A PC
     * disconnect keeps its stored identity, so reconnecting the PC to the same account, space,
     * device and connection epoch stays silent. A VPS disconnect drops its identity, so the next
     * VPS connect always notifies.
     */
    fun onLinkStateChanged(linkType: RcLinkType) {
        val connected = isLinkConnected(linkType)
        if (linkType == RcLinkType.PC) {
            setPcReady(connected)
        } else {
            connectionEnabled.value = connected
            WorkspaceRuntimeTracker.updateReady("vps", connected)
        }

        if (connected) {
            if (linkType == RcLinkType.PC) activeLinks.add(linkType)
            val manager = if (linkType == RcLinkType.PC) remoteManager else getVpsManager()
            val session = AppSpaceManager.state.value
            // Only VPS identities include the transport and storage keys. With no accountId the
            // second half renders as "null", which still compares consistently.
            val transportKey = if (linkType == RcLinkType.VPS) {
                "${manager.getConnectionKey()}|${session.accountId?.let { AppSpaceManager.getVpsStorageKey(it, session.spaceId) }}"
            } else {
                ""
            }
            val linkDeviceId = "${session.accountId}|${session.spaceId.stableKey}|${session.spaceEpoch}|" +
                "${manager.getTargetDeviceId2()}|${manager.getConnectionEpoch()}|$transportKey"

            // The compare and store happen under one lock, so concurrent callers with the same
            // identity produce a single notification. The listener itself runs outside the lock.
            val shouldNotify = synchronized(linkDeviceIds) {
                if (linkDeviceIds[linkType] == linkDeviceId) false else {
                    linkDeviceIds[linkType] = linkDeviceId
                    true
                }
            }
            if (shouldNotify) linkTypeListener?.invoke(linkType)
        } else if (linkType == RcLinkType.VPS) {
            synchronized(linkDeviceIds) { linkDeviceIds.remove(linkType) }
        }
    }

    val events: SharedFlow<PcRegionMismatch> = regionMismatchEvents

    fun getPairingEvents(): SharedFlow<PcRegionMismatch> = events

    val tokenStore = TokenStore()

    fun getWorkSpaceUpdates(): SharedFlow<AccioWorkSpaceVO> = workSpaceUpdates
    val pairingState: MutableStateFlow<PairingState> = MutableStateFlow(PairingState.Idle)

    fun getSnapshotEvents(): SharedFlow<ActiveNotice> = snapshotEvents
    fun getModelsFlow(linkType: RcLinkType): StateFlow<List<ModelVO>> = modelsByLink.getValue(linkType).asStateFlow()

    fun getConversationLoadedCounts(): StateFlow<Map<String, Int>> = conversationLoadedCounts

    fun getHomeReady(): StateFlow<Boolean> = homeReady

    val arrayFieldNames: List<String>
    val pendingKeys: Set<String>

    /**
     * Returns true when the caller should run a bootstrap: the cached device was reloaded, agents
     * were restarted, the conversation cache was restored, or models were refreshed. Returns false
     * with no side effects when not ready, when a live device is already known, or when no device
     * was ever paired.
     */
    fun restoreCachedHomeSnapshot(): Boolean {
        if (!isReady("restoreCachedHomeSnapshotForCurrentAccount")) return false
        if (pcDeviceState.value != null) return false

        val deviceId = lastPairedDeviceId()
        if (deviceId <= 0L) return false

        var needsBootstrap: Boolean
        val current = cachedPcDevice.value
        // A cached device with the same id is reused without rereading preferences. Any other id
        // forces a reload and a bootstrap.
        if (current != null && current.deviceId == deviceId) {
            needsBootstrap = false
        } else {
            loadHomeSnapshot(deviceId)
            needsBootstrap = true
        }

        val device = cachedPcDevice.value ?: return false
        // A rejected cached connection also clears the target device id.
        if (!connectCachedPc(device.deviceId, device.region, "home_cache_restore", true, true)) {
            remoteManager.setTargetDeviceId2(null)
            return false
        }

        val targetDeviceId = deviceId.toString()
        val currentTarget = remoteManager.getTargetDeviceId2()
        // An existing non-blank target is kept, even if it differs from the cached device id.
        if (currentTarget.isNullOrBlank()) {
            remoteManager.setTargetDeviceId2(targetDeviceId)
        }

        if (agents.value.isEmpty()) {
            restartAgentsLoad()
            needsBootstrap = true
        }
        // hasCache is evaluated first so the restore always runs, even when needsBootstrap is
        // already true.
        if (conversations.value.isEmpty()) needsBootstrap = hasCache(targetDeviceId) || needsBootstrap
        if (unreadCounts.value.isEmpty()) refreshConversationCounts()
        // Models count as missing while the flow still holds the placeholder list or is empty.
        if (models.value !== ModelVO.all() && models.value.isNotEmpty()) {
            return needsBootstrap
        }
        // A model refresh always reports a bootstrap, whatever the earlier flags were.
        refreshModels()
        return true
    }

    /**
     * Returns 0 when there is no account, no preferences, or no stored id. Callers treat a value
     * of 0 or less as never paired.
     */
    fun lastPairedDeviceId(): Long {
        val accountId = getCurrentAccountId() ?: return 0L
        return preferences?.getLong(deviceIdKeyFor(accountId), 0L) ?: 0L
    }

    val dateLoadedCounts: MutableStateFlow<Map<String, Int>>
    val badgeCounts: MutableStateFlow<Map<String, Int>>
    val conversationListState: MutableStateFlow<ConversationListState>
    var pairingJob: Job? = null
    var refreshJob: Job? = null
    val knownAgentIds: Set<String>

    @Volatile
    var pendingSnapshot: Deferred<Result<RemoteSpaceSnapshot>>? = null

    fun getCurrentAppSpaceId(): AppSpaceId? = activeBinding?.targetSpaceId

    /**
     * Page items replace existing items with the same id, and everything is then re-sorted. For
     * example, existing [a, b] plus page [b', c] gives b', c and a in recency order.
     */
    fun mergeConversationPage(pageItems: List<ConversationVO>): List<ConversationVO> {
        val pageIds = HashSet<String>(pageItems.size).apply { pageItems.forEach { add(it.id) } }
        return (pageItems + conversations.value.filterNot { it.id in pageIds })
            .sortedWith(ConversationRecencyOrder())
    }

    /**
     * A blank key clears the list. A missing cache entry leaves the current list untouched. An
     * unparsable entry yields an empty list but still counts as restored and returns true.
     * Restored items are filtered by the current agent id set.
     */
    fun hasCache(cacheKey: String?): Boolean {
        if (cacheKey.isNullOrBlank()) {
            conversations.value = emptyList()
            conversationListState.value =
                conversationListState.value.copy(restoredFromCache = false, loadFailed = false)
            return false
        }
        val key = conversationListRawKey(cacheKey) ?: return false
        val raw = preferences?.getString(key, null)
        if (raw.isNullOrBlank()) {
            conversationListState.value =
                conversationListState.value.copy(restoredFromCache = false, loadFailed = false)
            return false
        }
        val cached: List<ConversationVO> = try {
            JSON.parseArray(raw, ConversationVO::class.java) ?: emptyList()
        } catch (e: Throwable) {
            emptyList()
        }
        val filtered = AgentFilter.filterByAgents(ConversationConverter.normalize(cached), agentIdSetState.value)
        conversations.value = filtered
        conversationListState.value =
            conversationListState.value.copy(restoredFromCache = true, loadFailed = false)
        return true
    }

    /**
     * Missing name or region become empty strings. Without an account this returns null and leaves
     * cachedPcDevice unchanged.
     */
    fun loadHomeSnapshot(deviceId: Long): CachedPcDevice? {
        val accountId = getCurrentAccountId() ?: return null
        val snapshot = CachedPcDevice(
            deviceId,
            preferences?.getString(deviceNameKeyFor(accountId), null).orEmpty(),
            preferences?.getString(devicePackageRegionKeyFor(accountId), null).orEmpty()
        )
        cachedPcDevice.value = snapshot
        return snapshot
    }

    /**
     * Only reloads the pieces that are empty, then logs which ones were reloaded. A non-numeric id
     * is logged as null.
     */
    fun restoreHomeListCacheIfMissing(targetDeviceId2: String?) {
        val deviceId = targetDeviceId2
        if (deviceId.isNullOrBlank()) return
        val restoredAgents = agents.value.isEmpty().also { if (it) restartAgentsLoad() }
        var restoredConversations = false
        if (conversations.value.isEmpty()) {
            restoredConversations = hasCache(deviceId)
        }
        if (unreadCounts.value.isEmpty()) refreshConversationCounts()
        val restoredModels = models.value === ModelVO.all() || models.value.isEmpty()
        if (restoredModels) refreshModels()
        logState(
            "restore_home_list_cache_if_missing",
            deviceId.toLongOrNull(),
            "restoredAgents=" + restoredAgents + " restoredConversations=" + restoredConversations +
                " restoredModels=" + restoredModels
        )
    }

    fun tryConnectPc(
        device: RcPcDevice,
        trigger: String,
        userInitiatedPcConnection: Boolean
    ): Boolean {
        val result = checkPcRegion(
            deviceId = device.deviceId,
            pcRegion = device.packageRegion,
            trigger = trigger,
            emitMismatchEvent = true,
            trackMismatchEventState = true,
            userInitiatedPcConnection = userInitiatedPcConnection
        )
        // On a mismatch the pairing state is updated for this trigger and the connection is
        // refused.
        if (result.decision.isMismatch) {
            checkPairingState(trigger, result.reason)
            return false
        }
        return true
    }

    private var cachedSnapshot: RemoteSpaceSnapshot? = null

    fun getCachedSnapshot(): RemoteSpaceSnapshot? = cachedSnapshot

    fun handleAccountRemoved(accountId: String): Boolean {
        // Logout runs only when the token store actually held this account.
        if (tokenStore.remove(accountId) == null) return false
        logout()
        return true
    }

    /**
     * This is a field copy forced to offline and paired, whatever the source flags were.
     */
    fun copyAsOfflinePaired(device: RcPcDevice): RcPcDevice = RcPcDevice().apply {
        this.deviceId = device.deviceId
        deviceName = device.deviceName
        this.deviceModel = device.deviceModel
        this.deviceType = device.deviceType
        this.os = device.os
        online = false
        paired = true
        pairedAppUtdid = device.pairedAppUtdid
        utdid = device.utdid
        userId = device.userId
        packageRegion = device.packageRegion
        pcVersion = device.pcVersion
    }

    val agents: MutableStateFlow<List<AgentVO>>

    val agentIdSetState: MutableStateFlow<Set<String>>

    @Volatile
    var linkTypeListener: ((RcLinkType) -> Unit)? = null

    @Volatile
    var activeNotice: ActiveNotice? = null

    fun checkPcRegionAllowed(
        deviceId: Long,
        pcRegion: String,
        trigger: String,
        emitMismatchEvent: Boolean,
        trackMismatchEventState: Boolean,
        userInitiatedPcConnection: Boolean
    ): Boolean {
        return !checkPcRegion(
            deviceId = deviceId,
            pcRegion = pcRegion,
            trigger = trigger,
            emitMismatchEvent = emitMismatchEvent,
            trackMismatchEventState = trackMismatchEventState,
            userInitiatedPcConnection = userInitiatedPcConnection
        ).decision.isMismatch
    }

    var preferences: SharedPreferences? = null

    fun handleAccountChange(accountId: String?): Boolean {
        val currentId = tokenStore.update(accountId)
        // When update returns null, the result comes from matches and the account-change handling
        // is skipped.
        return if (currentId == null) tokenStore.matches(accountId) else {
            handleAccountChange()
            true
        }
    }

    fun cancelPairing() {
        if (!isReady("cancelPairing")) return
        trackEvent("cancel_pairing")
        pairingJob?.cancel()
        pairingJob = null
        pairingState.value = PairingState.Idle
    }

    fun cancelJobs() {
        // This cancels the scope's SupervisorJob itself, so any later launch in ioScope is
        // cancelled immediately.
        ioScope.coroutineContext.cancel()
        pairingJob = null
        refreshJob = null
    }

    fun refreshPendingSnapshot() {
        val removed = deviceMatcher.removeAndListDevices(getCurrentAccountId(), getSessionStateFlow().value.spaceId)
        if (activeNotice?.snapshotValue()?.identity == getSessionStateFlow().value.spaceId) {
            activeNotice = null
        }
        // Only reconnects when the removed devices include the current PC target and the PC link
        // is active.
        if (remoteManager.getTargetDeviceId2() in removed && currentLinkType == RcLinkType.PC) {
            remoteManager.refreshTransport()
            ensureWsConnected()
        }
    }

    fun resumePendingVpsSwitch(): Deferred<Result<RemoteSpaceSnapshot>>? {
        val binding = activeBinding ?: return null
        if (binding.matchesSession(getSessionStateFlow().value) && binding.matchesLink(currentLinkType) &&
            !getSessionStateFlow().value.isSwitching &&
            getVpsManager().getConnectionState().value is WsConnectionState.Connected &&
            sandboxStatus.value == VpsSandboxStatus.ACTIVE
        ) {
            val linkType = RcLinkType.VPS
            val context = buildConnectionContext(linkType) ?: return null
            // A binding that rejects this context leaves any in-flight switch as the result and
            // starts nothing new.
            if (!binding.accepts(context)) return pendingSnapshot
            val telemetry = startSpaceSwitch(
                linkType,
                true,
                if (binding.isRemoteChange) "remote_change" else "user_select"
            )
            val previous = pendingSnapshot
            // Each sync waits for the previous one so remote space switches apply in order. join
            // does not rethrow the previous task's failure. runCatching keeps this task's own
            // failure inside the Result.
            val task = backgroundScope.async {
                previous?.join()
                runCatching { getVpsManager().syncRemoteSpace(context) }
                    .also { telemetry.finish(binding, it.getOrNull()?.identity) }
            }
            // Stored before the completion handler is attached. If the task has already finished,
            // the handler runs at once.
            pendingSnapshot = task
            task.invokeOnCompletion { handlePendingSwitchCompletion(it) }
            return task
        }
        WorkspaceRuntimeTracker.recordSyncDecision("vps", "wait", "not_ready")
        return null
    }

    /**
     * Returns true only when a value is stored for this account. Otherwise bypassSandboxState
     * keeps its current value.
     */
    fun restorePairedState(): Boolean {
        val prefs = preferences ?: return false
        val accountKey = getCurrentAccountKey() ?: return false
        val prefKey = bypassSandboxKey(accountKey)

        return if (prefs.contains(prefKey)) {
            bypassSandboxState.value = prefs.getBoolean(prefKey, false)
            true
        } else {
            false
        }
    }

    /**
     * Counts only ever shrink here. For example, {a=30} trimmed to 20 becomes 20, and trimmed to
     * 40 stays 30. Unknown keys are ignored.
     */
    fun trimAgentLoadedCount(agentId: String, loadedCount: Int) {
        val counts = unreadCounts.value
        val current = counts[agentId] ?: return
        if (current > loadedCount) unreadCounts.value = counts + (agentId to loadedCount)
    }

    fun trimDateLoadedCount(dateKey: String, loadedCount: Int) {
        val counts = dateLoadedCounts.value
        val current = counts[dateKey] ?: return
        if (current > loadedCount) dateLoadedCounts.value = counts + (dateKey to loadedCount)
    }

    fun disconnectAll() {
        // Guards are paused before the links are torn down, and the token state is reset
        // afterwards.
        RuntimeGuards.pause()
        remoteManager.disconnectVps()
        getVpsManager().disconnectVps()
        tokenStore.reset()
        RemoteEventReporter.resetConnectionProbe()
    }

    fun reconnectAll(): Boolean {
        RuntimeGuards.resume()
        // Guards are resumed even when no token can be restored. In that case nothing reconnects
        // and the result is false.
        val restored = tokenStore.restore() != null
        if (!restored) return false
        RemoteEventReporter.startConnectionProbe()
        remoteManager.reconnectVps()
        getVpsManager().reconnectVps()
        remoteManager.connect()
        getVpsManager().connect()
        // Conversations still waiting for a server id ("pending-" prefix) are not refreshed.
        ConversationRepository.getCurrentConversationId()
            ?.takeIf { it.isNotBlank() && !it.startsWith("pending-") }
            ?.let { ConversationRepository.refreshConversation(it) }
        return true
    }

    fun trimPathLoadedCount(pathKey: String, loadedCount: Int) {
        val counts = badgeCounts.value
        val current = counts[pathKey] ?: return
        if (current > loadedCount) {
            badgeCounts.value = counts + (pathKey to loadedCount)
        }
    }

    fun updateForegroundDevice(authoritativeDevice: RcPcDevice?) {
        // Prefers the authoritative device and falls back to the current one. The result is marked
        // offline unless the authoritative device says otherwise. If both are null, the state
        // becomes null. The session is closed and pairing reset in every case.
        val fallback = authoritativeDevice ?: pcDeviceState.value
        pcDeviceState.value = fallback?.let {
            RcPcDevice().apply {
                deviceId = it.deviceId
                deviceName = it.deviceName
                deviceModel = it.deviceModel
                deviceType = it.deviceType
                os = it.os
                online = authoritativeDevice?.online ?: false
                paired = authoritativeDevice?.paired ?: it.paired
                pairedAppUtdid = it.pairedAppUtdid
                utdid = it.utdid
                userId = it.userId
                packageRegion = it.packageRegion
                pcVersion = it.pcVersion
            }
        }
        remoteManager.closeSession()
        pairingState.value = PairingState.Idle
        trackEvent("foreground_pc_unavailable", fallback?.deviceId)
    }

    /**
     * Returns null unless the session belongs to the current, resolved, non-anonymous account and
     * the PC link is connected. The key is account|space key|space epoch|deviceId.
     */
    fun buildLinkKey(deviceId: String): String? {
        val accountId = getCurrentAccountId() ?: return null
        val session = AppSpaceManager.state.value
        if (session.accountId != accountId || session.isAnonymous || !session.isResolved ||
            !isLinkConnected(RcLinkType.PC)
        ) return null
        return "$accountId|${session.spaceId.stableKey}|${session.spaceEpoch}|$deviceId"
    }
}
