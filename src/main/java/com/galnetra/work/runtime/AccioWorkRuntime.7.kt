package com.galnetra.work.runtime

import android.alibaba.member.base.MemberInterface
import android.app.Application
import android.content.SharedPreferences
import com.galnetra.work.aichat.bridge.RemoteControlTransport
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.runtime.vo.ConversationVO
import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.sdk.aichat.remote.model.AccioWorkSpaceVO
import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.space.SpaceTelemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import com.galnetra.work.runtime.ActiveNotice
import unnamed.AgentCatalogState
import unnamed.AgentFilter
import unnamed.AppSpaceCache
import unnamed.AppSpaceManager
import unnamed.CatalogItem
import unnamed.ComposePluginItem
import unnamed.DebugConnectionSnapshot
import unnamed.PendingSwitch
import unnamed.PreparedSessionStore
import unnamed.SessionHolder
import unnamed.SessionKickedPolicy
import unnamed.Skill
import unnamed.SpaceStateObserver
import unnamed.SpaceVerificationContext
import unnamed.WorkLifecycleToken
import unnamed.WorkLifecycleTokenStore
import unnamed.WorkspaceRuntimeTracker

/** Coordinates account identity, Space switching, and paired device state. */
object AccioWorkRuntime {

    @Volatile private var featureRefreshDelegate: AccioWorkFeatureRefreshDelegate? = null
    @Volatile private var lastAccountId: String? = null
    @Volatile private var activeSwitch: PendingSwitch? = null
    private var spaceStateObserver: SpaceStateObserver? = null
    private var pairingJob: Job? = null
    @Volatile private var spaceBinding: SpaceBinding? = null

    private const val LAST_DEVICE_NAME_KEY = "last_device_name"
    private const val LAST_DEVICE_PAIRED_KEY = "last_device_paired"
    private const val CONVERSATION_LIST_RAW_PREFIX = "conversation_list_raw_"
    private const val BYPASS_SANDBOX_PREFIX = "bypass_sandbox_"
    private const val DATE_CONVS_PREFIX = "date_convs_"
    private const val DEFAULT_PAGE_SIZE = 20
    private const val SHORT_DELAY_MS = 5_000L
    private const val CONNECTION_STABLE_DELAY_MS = 60_000L

    @Volatile private var initialized = false
    private var application: Application? = null
    private lateinit var pcSession: RemoteControlManager
    private lateinit var vpsSession: RemoteControlManager
    private lateinit var transport: RemoteControlTransport
    private lateinit var vpsTransport: RemoteControlTransport
    private var preferences: SharedPreferences? = null

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs a
     * launch inline, without re-posting, when the caller is already on the main thread.
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val tokenStore = WorkLifecycleTokenStore()
    private val pairingState = MutableStateFlow<PairingState>(PairingState.Idle)

    val events: SharedFlow<PcRegionMismatch> = regionMismatchEvents

    private val ACTIVE_NOTICE = ActiveNotice()
    private val linkSessions = mutableMapOf<RcLinkType, LinkSession>()
    @Volatile private var activeLinkType: RcLinkType = RcLinkType.PC
    private val connectedDeviceState = MutableStateFlow<RcPcDevice?>(null)
    private val cachedPcDevice = MutableStateFlow<CachedPcDevice?>(null)
    private val devices = MutableStateFlow<List<RcPcDevice>>(emptyList())
    private val vpsSandboxStatus: StateFlow<VpsSandboxStatus?> = MutableStateFlow(null)
    private val agents = MutableStateFlow<List<AgentVO>>(emptyList())
    /**
     * One flow exists for every RcLinkType, so getValue on these maps cannot throw.
     */
    private val bootstrapFlows: Map<RcLinkType, MutableStateFlow<List<AgentVO>>> =
        RcLinkType.values().associateWith { MutableStateFlow<List<AgentVO>>(emptyList()) }
    private val catalogStatesByLink: Map<RcLinkType, MutableStateFlow<AgentCatalogState?>> =
        RcLinkType.values().associateWith { MutableStateFlow<AgentCatalogState?>(null) }
    private val pcAgentIds = MutableStateFlow<Set<String>>(emptySet())
    private val connectionFlags = MutableStateFlow(ConnectionFlags())
    private val bootstrapStateFlow = MutableStateFlow(AgentsPaging())
    private val conversations = MutableStateFlow<List<ConversationVO>>(emptyList())
    private val unreadCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    private val conversationCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    private val conversationCountsFlow: StateFlow<Map<String, Int>> = conversationCounts
    private val dateLoadedCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    private val models = MutableStateFlow<List<CatalogItem>>(CatalogItem.all())
    private val modelsByLink: Map<RcLinkType, MutableStateFlow<List<CatalogItem>>> =
        RcLinkType.values().associateWith { MutableStateFlow<List<CatalogItem>>(CatalogItem.all()) }
    private val itemStatesByLink: Map<RcLinkType, MutableStateFlow<Map<String, ItemState>>> =
        RcLinkType.values().associateWith { MutableStateFlow<Map<String, ItemState>>(emptyMap()) }
    private val detailsByLink: Map<RcLinkType, MutableStateFlow<GroupState?>> =
        RcLinkType.values().associateWith { MutableStateFlow<GroupState?>(null) }
    private val trackedKeys: MutableSet<String> = mutableSetOf()

    /**
     * Effects apply in the order the policy returns them.
     */
    fun onSessionKicked() {
        logState("session_kicked_received")
        for (effect in SessionKickedPolicy.effects()) {
            when (effect) {
                SessionKickedEffect.CANCEL_PAIRING -> {
                    pairingJob?.cancel(); pairingJob = null
                }
                SessionKickedEffect.RESET_PAIRING_TO_IDLE -> {
                    pairingState.value = PairingState.Idle
                }
            }
        }
    }

    /**
     * The catalog is filtered, and the diagnostic records both sizes, e.g. 10 received and 7 kept.
     * Only the PC link mirrors into the shared agents flow. pcAgentIds comes from the unfiltered
     * input.
     */
    fun updateAgents(linkType: RcLinkType, agents: List<AgentVO>, source: String, diagnostic: WorkspaceRuntimeTracker.SnapshotTrace?, isAuthoritativeComplete: Boolean) {
        val list = AgentFilter.catalogAgents(agents)
        diagnostic?.record("accepted", mapOf("source" to source, "beforeFilterCount" to agents.size.toString(), "itemCount" to list.size.toString()))
        WorkspaceRuntimeTracker.publishCatalog(linkType.name.lowercase(), list.map { it.id }, source, diagnostic)
        bootstrapFlows.getValue(linkType).value = list
        catalogStatesByLink.getValue(linkType).value = AgentCatalogState(list, source, isAuthoritativeComplete, agents)
        if (linkType == RcLinkType.PC) { this.agents.value = list; pcAgentIds.value = AgentFilter.excludedAgentIds(agents) }
    }

    /**
     * Returns null with no current account, or when the space state's account key differs from the
     * account id. Also returns null when the link has no target device. The connection key is
     * passed only for VPS.
     */
    private fun buildConnectionContext(link: RcLinkType): SpaceVerificationContext? {
        val s = if (link == RcLinkType.PC) pcSession else vpsSession
        val spaceId = getCurrentAccountId() ?: return null
        val state = currentSpaceState.value
        if (state.getAccountKey() != spaceId) return null
        val ep2 = s.getTargetDeviceId2() ?: return null
        return SpaceVerificationContext(spaceId, ep2, state.getEpoch(), s.getConnectionEpoch(), s.takeIf { link == RcLinkType.VPS }?.getConnectionKey())
    }

    /**
     * Yields conversation_list_raw_ followed by the link key, or null when no link key can be
     * built.
     */
    private fun agentsRawKey(cacheKey: String): String? = buildLinkKey(cacheKey)?.let { "conversation_list_raw_$it" }

    /**
     * Both conditions are required: a stored device id above zero and this account's paired flag.
     */
    private fun hasPairedDevice(): Boolean {
        if (!initialized) return false
        val accountId = getCurrentAccountId() ?: return false
        if (lastPairedDeviceId() > 0L && preferences?.getBoolean(devicePairedKeyFor(accountId), false) == true) return true
        return false
    }

    /**
     * Nothing changes when no device is connected or the connected one is absent from the new
     * list. Otherwise the fresh entry replaces it and its version is pushed to the PC session.
     */
    private fun syncConnectedDeviceState(devices: List<RcPcDevice>) {
        val current = connectedDeviceState.value ?: return
        val device = devices.firstOrNull { it.deviceId == current.deviceId } ?: return
        connectedDeviceState.value = device
        pcSession.applyDeviceVersion(device)
    }

    /**
     * Returns the held token only when it belongs to the given account.
     */
    fun findAccountToken(accountId: String): WorkLifecycleToken? = accountToken().takeIf { it.getAccountIdOrNull() == accountId }

    /**
     * The account and the app space must both match the current session.
     */
    fun isActiveAccount(accountId: String?): Boolean =
        accountId != null && accountId == getCurrentAccountId() && currentAppSpaceId() == AppSpaceManager.spaceState.value.getSpaceId()

    /**
     * An empty list falls back to the full catalog, so the per-link and PC flows never hold an
     * empty model list.
     */
    fun updateModels(linkType: RcLinkType, models: List<CatalogItem>) {
        val list = models.ifEmpty { CatalogItem.all() }
        modelsByLink.getValue(linkType).value = list
        if (linkType == RcLinkType.PC) {
            this.models.value = list
        }
    }

    /**
     * Order matters here. lastAccountId still holds the old id while the reporter is cleared, the
     * delegate is told the previous id, and the session is cleared. Going from null to an id skips
     * that block but still resets the notice, binding, pending switch and link sessions below.
     */
    private fun refreshAccountState() {
        val accountId = getCurrentAccountId()
        val previous = lastAccountId
        if (previous != null && previous != accountId) {
            RemoteEventReporter.clear()
            featureRefreshDelegate?.onAccountChanged(previous)
            clearSession("account_changed")
        }
        lastAccountId = accountId
        // A blank id is never bound.
        accountId?.takeIf { it.isNotBlank() }?.let { AppSpaceManager.bindAccount(it) }
        if (previous != accountId) {
            ACTIVE_NOTICE.clear()
            spaceBinding = null
            activeSwitch = null
            // linkSessions is a plain map read under the same lock in remoteSnapshot.
            synchronized(linkSessions) {
                linkSessions.clear()
            }
        }
    }

    fun containsToken(token: WorkLifecycleToken): Boolean = token in tokenStore

    private fun getCurrentAccountKey(): String? = SessionHolder.current().getAccountKey()?.takeIf(String::isNotBlank)

    @Synchronized
    fun initialize(app: Application) {
        if (initialized) return
        application = app
        AppSpaceManager.init(app)
        VpsSessionService.setSessionContextProvider { sessionContext() }
        pcSession = RemoteControlManager(RcLinkType.PC)
        pcSession.setPrepareCallback { handleReady(); handleStop() }
        pcSession.setReadyCallback { onPcReady() }
        pcSession.setStopCallback { onLinkStateChanged(RcLinkType.PC) }
        pcSession.setSnapshotListener { snapshot -> handlePcSpaceSnapshot(snapshot) }
        transport = RemoteControlTransport(pcSession)
        vpsSession = RemoteControlManager(RcLinkType.VPS)
        vpsSession.setSnapshotListener { snapshot -> handleVpsSpaceSnapshot(snapshot) }
        vpsSession.setStopCallback { handleVpsPrepare() }
        vpsSession.setSandboxStatusListener { status -> syncCachedSpaceState(status) }
        vpsTransport = RemoteControlTransport(vpsSession)
        // Mode 0 is MODE_PRIVATE.
        preferences = app.getSharedPreferences("accio_work_runtime", 0)
        lastAccountId = getCurrentAccountId()
        // When initialize runs on the main thread, these launches execute inline up to their first
        // suspension, before initialized becomes true. Preferences are already set by this point.
        listOf(RcLinkType.PC to pcSession, RcLinkType.VPS to vpsSession).forEach { (linkType, session) ->
            backgroundScope.launch { applyLinkToActiveSession(linkType, session) }
        }
        AppSpaceCache.init(app)
        backgroundScope.launch { restoreConversationList() }
        // Cache restore is tried only for a stored device id above zero. restorePairedState runs
        // whether or not the cache restore succeeds.
        lastPairedDeviceId().takeIf { it > 0L }?.let { deviceId ->
            loadHomeSnapshot(deviceId)?.let { cache ->
                if (restorePcFromCache(cache.getSnapshotDeviceId(), cache.getSnapshotPackageRegion(), "init_cache_restore", false)) {
                    val deviceKey = deviceId.toString()
                    pcSession.setTargetDeviceId(deviceKey)
                    hasCache(deviceKey)
                    refreshUnreadCounts()
                }
            }
            restorePairedState()
        }
        initialized = true
        backgroundScope.launch { refreshAfterInit() }
        MemberInterface.K0 { currentTeamId() }
    }

    fun updateDevices(devices: List<RcPcDevice>) {
        this.devices.value = availableDevices(devices)
    }

    private fun createSpaceSwitchLog(link: RcLinkType, restart: Boolean, trigger: String, observation: String): SpaceTelemetry.SpaceTelemetryTracker? {
        val context = buildConnectionContext(link) ?: return null
        // The account key joins the context's string form with the active link type, e.g.
        // "<context>|PC".
        val accountKey = "$context|$activeLinkType"
        val span = SpaceTelemetry.createLog(if (link == RcLinkType.PC) "pc" else "vps", accountKey, SpaceTelemetry.teamKeyOf(currentSpaceState.value.getSpaceId().teamId), detectConnectionMode(), trigger, restart, observation)
        // A VPS prepared session sets prepareTargetSent. Path becomes prepare_target only when
        // spaceSwitchSent is not already "true".
        if (link == RcLinkType.VPS && PreparedSessionStore.matches(getCurrentAccountId(), currentSpaceState.value.getSpaceId(), vpsSession.getConnectionKey())) {
            span.fields().put("prepareTargetSent", "true")
            if (span.fields().get("spaceSwitchSent") != "true") {
                span.fields().put("path", "prepare_target")
            }
        }
        return span
    }

    fun getSpaceForLink(linkType: RcLinkType): AccioWorkSpaceVO? =
        getCurrentWorkspace()

    fun updatePlugins(linkType: RcLinkType, plugins: List<ComposePluginItem>) {
        val state = GroupState(plugins, System.currentTimeMillis())
        detailsByLink.getValue(linkType).value = state
    }

    private fun getCurrentAccountId(): String? =
        SessionHolder.current().getAccountId()?.takeIf(String::isNotBlank)

    /**
     * Blank agent ids are dropped. A new map is assigned so the StateFlow sees a changed value,
     * while other agents' entries are kept.
     */
    fun updateSkills(linkType: RcLinkType, agentId: String, skills: List<Skill>) {
        if (agentId.isBlank()) return
        val state = ItemState(skills, System.currentTimeMillis())
        val stateMap = itemStatesByLink.getValue(linkType)
        stateMap.value = stateMap.value + (agentId to state)
    }

    fun getTransport(linkType: RcLinkType): RemoteControlTransport = when (linkType) { RcLinkType.PC -> transport; RcLinkType.VPS -> vpsTransport }

    /**
     * Null until initialize finishes and both sessions exist. Blank keys and cycle ids become
     * null, as does a PC target id that is not a number.
     */
    val debugSnapshot: DebugConnectionSnapshot?
        get() {
            if (!initialized || !::pcSession.isInitialized || !::vpsSession.isInitialized) return null
            val vpsStatus = vpsSandboxStatus.value
            val vpsState = vpsSession.connectionStateFlow.value
            val vpsDeviceId = vpsSession.getConnectionKey()?.takeIf(String::isNotBlank)
            val pcDeviceId = pcSession.getTargetDeviceId2()?.toLongOrNull()
            val pcState = pcSession.connectionStateFlow.value
            val activeSessionId = vpsSession.getConnectionCycleId2().takeIf(String::isNotBlank)
            val vpsDeviceName = vpsSession.getVpsSessionId()
            val vpsRemoteSnapshot = remoteSnapshot(RcLinkType.VPS)
            val pcRemoteSnapshot = remoteSnapshot(RcLinkType.PC)
            return DebugConnectionSnapshot(vpsStatus, vpsState, vpsDeviceId, pcDeviceId, pcState, activeSessionId, vpsRemoteSnapshot, pcRemoteSnapshot, vpsDeviceName)
        }

    private fun logState(action: String, deviceId: Long? = null, extra: String = "") {
        val current = connectedDeviceState.value
        // The isInitialized checks let this run from onSessionKicked before initialize.
        val targetDeviceId = if (::pcSession.isInitialized) pcSession.getTargetDeviceId2() else null
        val pcFlow = if (::pcSession.isInitialized) pcSession.connectionStateFlow.value else null
        val suffix = if (extra.isNotBlank()) " $extra" else ""
        // State summary assembled for diagnostics only.
        "state action=$action$suffix target=$targetDeviceId deviceId=${deviceId ?: current?.deviceId} currentDeviceId=${current?.deviceId} name=${current?.deviceName} online=${current?.online} paired=${current?.paired} pairing=${pairingState.value} connection=$pcFlow devices=${devices.value.size} agents=${agents.value.size} conversations=${conversations.value.size}"
    }

    /**
     * Copies every field but forces paired to false.
     */
    private fun copyDeviceUnpaired(device: RcPcDevice): RcPcDevice = RcPcDevice().apply {
        this.deviceId = device.deviceId; this.deviceName = device.deviceName; this.deviceModel = device.deviceModel; this.deviceType = device.deviceType; os = device.os; online = device.online; paired = false; pairedAppUtdid = device.pairedAppUtdid; utdid = device.utdid; userId = device.userId; packageRegion = device.packageRegion; pcVersion = device.pcVersion
    }

    /**
     * A cached snapshot counts only if its account and target device match the live session. A
     * null device never matches. VPS must also match the connection key, so a reconnect with a new
     * key drops the snapshot.
     */
    private fun remoteSnapshot(link: RcLinkType): RemoteSpaceSnapshot? {
        val session = if (link == RcLinkType.PC) pcSession else vpsSession
        val cached = synchronized(linkSessions) { linkSessions[link] }
        val matches = cached ?: return null
        if (matches.accountValue() != getCurrentAccountId() || matches.deviceValue() == null || matches.deviceValue() != session.getTargetDeviceId2()) return null
        if (link == RcLinkType.VPS && matches.sessionValue() != session.getConnectionKey()) return null
        return matches.spaceValue()
    }

    /**
     * A null target clears the pending switch, but it is still persisted and the VPS link is still
     * notified.
     */
    private fun switchSpace(accountId: String, target: AppSpaceId?, force: Boolean) {
        activeSwitch = target?.let { PendingSwitch(accountId, it, force) }
        AppSpaceManager.savePendingSpace(accountId, target)
        onLinkStateChanged(RcLinkType.VPS)
    }

    fun storeToken(token: WorkLifecycleToken) {
        tokenStore.store(token)
    }

    /**
     * Copies every field but forces online and paired to true.
     */
    private fun copyDeviceOnline(device: RcPcDevice): RcPcDevice = RcPcDevice().apply {
        this.deviceId = device.deviceId; this.deviceName = device.deviceName; this.deviceModel = device.deviceModel; this.deviceType = device.deviceType; os = device.os; online = true; paired = true; pairedAppUtdid = device.pairedAppUtdid; utdid = device.utdid; userId = device.userId; packageRegion = device.packageRegion; pcVersion = device.pcVersion
    }

    /**
     * Jobs are stopped before the session closes and the flows below are reset. Only PC state is
     * cleared here; VPS state is left as is.
     */
    private fun disconnect() {
        logState("disconnect_current_device")
        shutdownJobs()
        pcSession.closeSession()
        connectedDeviceState.value = null
        pairingState.value = PairingState.Idle
        agents.value = emptyList()
        conversations.value = emptyList()
        unreadCounts.value = emptyMap()
        conversationCounts.value = emptyMap()
        dateLoadedCounts.value = emptyMap()
        bootstrapStateFlow.value = AgentsPaging()
        connectionFlags.value = ConnectionFlags()
        // Models reset to the full catalog, not to an empty list, matching updateModels.
        models.value = CatalogItem.all()
        val accountId = getCurrentAccountId()
        // Stored device keys are removed only for the current account. Other accounts keep theirs.
        if (accountId != null) {
            preferences?.edit()
                ?.remove(deviceIdKeyFor(accountId))
                ?.remove(deviceNameKeyFor(accountId))
                ?.remove(devicePairedKeyFor(accountId))
                ?.remove(devicePackageRegionKeyFor(accountId))
                ?.apply()
        }
        cachedPcDevice.value = null
    }

    /**
     * Main.immediate avoids a redispatch when already on the main thread.
     */
    private suspend fun reconcileConnectedVps() {
        withContext(Dispatchers.Main.immediate) { syncConnectedVpsState() }
    }

}
