package com.galnetra.work.runtime

import android.app.Application
import android.content.SharedPreferences
import androidx.annotation.StringRes
import com.galnetra.work.aichat.bridge.RemoteControlTransport
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.runtime.vo.ConversationVO
import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.space.SpaceTelemetry
import com.alibaba.fastjson.JSON
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import unnamed.AgentCatalogState
import unnamed.AppSpaceCache
import unnamed.AppSpaceManager
import unnamed.LinkState
import unnamed.ModelVO
import unnamed.PendingSwitch

object AccioWorkRuntime {
    private var application: Application? = null
    lateinit var pcManager: RemoteControlManager
    lateinit var vpsManager: RemoteControlManager
    lateinit var transport: RemoteControlTransport
    private var preferences: SharedPreferences? = null

    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val pairingState = MutableStateFlow<PairingState>(PairingState.Idle)
    val events: SharedFlow<PcRegionMismatch> = regionMismatchEvents
    @Volatile private var pendingBinding: PendingSwitch? = null
    @Volatile private var currentAccountId: String? = null
    private val deviceMatcher = AppSpaceCache()
    private var lastSyncKey: String? = null
    private val linkStates = mutableMapOf<RcLinkType, LinkState>()
    private val linkJobs = mutableMapOf<RcLinkType, Job>()
    private val activeLinks = mutableSetOf<RcLinkType>()
    private val linkSessions = mutableMapOf<RcLinkType, LinkSession>()
    @Volatile var currentLinkType: RcLinkType = RcLinkType.PC
    @Volatile private var activeNotice: ActiveNotice? = null
    private var initialized = false

    val pcDeviceState = MutableStateFlow<RcPcDevice?>(null)
    val cachedPcDevice = MutableStateFlow<CachedPcDevice?>(null)
    val pcDevices = MutableStateFlow<List<RcPcDevice>>(emptyList())
    val agents = MutableStateFlow<List<AgentVO>>(emptyList())
    val agentFlows: Map<RcLinkType, MutableStateFlow<List<AgentVO>>> =
        RcLinkType.values().associateWith { MutableStateFlow<List<AgentVO>>(emptyList()) }
    val agentResultsByLink: Map<RcLinkType, MutableStateFlow<AgentCatalogState>> =
        RcLinkType.values().associateWith { MutableStateFlow(AgentCatalogState()) }
    val agentIdSetState = MutableStateFlow<Set<String>>(emptySet())
    val conversations = MutableStateFlow<List<ConversationVO>>(emptyList())
    val unreadCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val badgeCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val dateLoadedCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val models = MutableStateFlow<List<ModelVO>>(ModelVO.getAll())
    val modelsByLink: Map<RcLinkType, MutableStateFlow<List<ModelVO>>> =
        RcLinkType.values().associateWith { MutableStateFlow<List<ModelVO>>(ModelVO.getAll()) }
    val bypassSandboxState = MutableStateFlow(false)
    val bypassSandboxFlow: StateFlow<Boolean> = bypassSandboxState.asStateFlow()
    val itemStatesByLink: Map<RcLinkType, MutableStateFlow<Map<String, GroupState>>> =
        RcLinkType.values().associateWith { MutableStateFlow<Map<String, GroupState>>(emptyMap()) }
    val detailsByLink: Map<RcLinkType, MutableStateFlow<DetailState?>> =
        RcLinkType.values().associateWith { MutableStateFlow<DetailState?>(null) }
    lateinit var arrayFieldNames: List<String>
    @Volatile var featureRefreshDelegate: AccioWorkFeatureRefreshDelegate? = null
    val pendingKeys = mutableSetOf<String>()
    val knownAgentIds = mutableSetOf<String>()

    const val KEY_LAST_DEVICE_NAME = "last_device_name"
    const val PREFIX_CONV_LIST_RAW = "conversation_list_raw_"
    const val PREFIX_BYPASS_SANDBOX = "bypass_sandbox_"
    const val PREFIX_DATE_CONVS = "date_convs_"
    const val conversationPageSize = 20
    const val DEFAULT_LIMIT = 10
    const val DEFAULT_DELAY_MS = 5000L
    @Volatile private var initialized2 = false

    fun getLinkTypeKey(): String {
        // Every link type other than PC maps to "vps".
        return if (currentLinkType == RcLinkType.PC) "pc" else "vps"
    }

    internal fun shouldConnectDevice(
        device: RcPcDevice,
        trigger: String,
        emitMismatchEvent: Boolean = true,
        userInitiatedPcConnection: Boolean,
    ): Boolean {
        // Mismatch event state is always tracked on this path; only emitting the event is
        // optional.
        return connectPcDevice(
            deviceId = device.deviceId,
            pcRegion = device.packageRegion,
            trigger = trigger,
            emitMismatchEvent = emitMismatchEvent,
            trackMismatchEventState = true,
            userInitiatedPcConnection = userInitiatedPcConnection,
        )
    }

    suspend fun selectAppSpace(
        accountId: String,
        target: AppSpaceId,
        force: Boolean,
    ): Result<AppSpaceResult> = withContext(Dispatchers.Main.immediate) {
        selectAppSpaceWork(accountId, target, force)
    }

    fun logout() {
        SpaceTelemetry.reset()
        AppSpaceManager.clearActiveSpace()
        pendingBinding = null
        // linkSessions is the only collection here cleared under its own lock.
        synchronized(linkSessions) { linkSessions.clear() }
        activeNotice = null
        deviceMatcher.clear()
        // Jobs are cancelled before the maps are cleared, so no running load writes into the
        // emptied state.
        linkJobs.values.forEach { it.cancel() }
        linkJobs.clear()
        linkStates.clear()
        activeLinks.clear()
        initialized = false
        RemoteEventReporter.finishConnectionProbe()
        featureRefreshDelegate?.onLogout()
        reset("logout")
        // The account id is cleared last, after reset has run.
        currentAccountId = null
    }

    // Reads general.bypassSandbox, nested under "data" when present; accepts booleans, numbers and yes/no-style strings.
    private fun parseBypassSandbox(raw: String?): Boolean? {
        try {
            val root = JSON.parseObject(raw) ?: return null
            val general = (root.getJSONObject("data") ?: root).getJSONObject("general") ?: return null
            // A missing key yields null, which callers can tell apart from an explicit false.
            if (!general.containsKey("bypassSandbox")) return null
            // Numbers are truncated before the zero test, so 0.5 reads as false and 2 as true.
            // Unrecognised strings and other types give null rather than false.
            return when (val value = general.get("bypassSandbox")) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> when (value.trim().lowercase(Locale.ROOT)) {
                    "true", "1", "yes" -> true
                    "false", "0", "no", "" -> false
                    else -> null
                }
                else -> null
            }
        } catch (e: Throwable) {
            // Malformed or null input also yields null instead of throwing.
            return null
        }
    }

    internal fun selectDevice(
        deviceId: Long,
        userInitiatedPcConnection: Boolean,
    ) {
        if (!isReady("selectDevice")) return
        trackEvent("select_device_start", deviceId)
        if (userInitiatedPcConnection) {
            // A user-initiated selection disconnects the PC link first, before the already-bound
            // check, so even re-picking the bound device drops the current link.
            disconnectLink(RcLinkType.PC, deviceId.toString())
        }
        if (isDeviceBound(deviceId.toString())) return
        val device = pcDevices.value.firstOrNull { it.deviceId == deviceId }
        if (device == null) {
            trackEvent("select_device_not_found", deviceId)
            return
        }
        if (!shouldConnectDevice(
                device = device,
                trigger = "select_device",
                userInitiatedPcConnection = userInitiatedPcConnection,
            )
        ) {
            return
        }

        // Read before pcDeviceState is overwritten. It is what tells a re-selection apart from a
        // device change.
        val previousDeviceId = pcDeviceState.value?.deviceId
        pcDeviceState.value = device
        pcManager.applyDeviceVersion(device)
        saveSelectedDevice(device)
        // Re-selecting the same device keeps its agent, model and detail caches. It only
        // reconnects when the user asked and the device is online.
        if (previousDeviceId == deviceId) {
            if (userInitiatedPcConnection && device.online) {
                requestPcConnect(
                    deviceId = deviceId,
                    allowVpsFallback = true,
                )
            }
            return
        }
        val deviceIdValue = deviceId.toString()
        // Only PC-side caches are cleared on a device change. VPS flows keep their contents.
        agents.value = emptyList()
        agentFlows.getValue(RcLinkType.PC).value = emptyList()
        agentResultsByLink.getValue(RcLinkType.PC).value = AgentCatalogState()
        agentIdSetState.value = emptySet()
        models.value = ModelVO.getAll()
        modelsByLink.getValue(RcLinkType.PC).value = ModelVO.getAll()
        itemStatesByLink.getValue(RcLinkType.PC).value = emptyMap()
        detailsByLink.getValue(RcLinkType.PC).value = null
        trackEvent(
            action = "select_device_changed",
            deviceId = deviceId,
            extra = "previous=$previousDeviceId selectedOnline=${device.online} selectedPaired=${device.paired}",
        )
        pcManager.updateTargetDevice(deviceIdValue)
        // An online, paired device closes the previous session before connecting directly. It is
        // the only branch that also refreshes device settings.
        if (device.online && device.paired) {
            pcManager.closeSession()
            pairingState.value = PairingState.Paired
            pcManager.connectDevice(
                deviceId = deviceId,
                utdid = device.utdid,
                pcVersion = device.pcVersion,
            )
            hasCache(deviceIdValue)
            restartAgentsLoad()
            syncDeviceState()
            refreshModels()
            refreshConversationCounts()
            refreshDeviceSettings()
            return
        }
        // Online but unpaired goes through requestPcConnect and loads nothing else here.
        if (device.online) {
            requestPcConnect(deviceId = deviceId)
            return
        }
        // An offline device is not connected, but its agents, models and counts are still
        // reloaded.
        restartAgentsLoad()
        syncDeviceState()
        refreshModels()
        refreshConversationCounts()
    }

    private fun saveConversationListRaw(cacheKey: String?, raw: String) {
        // Null or blank keys and blank payloads are ignored, so an empty response never overwrites
        // a cached list.
        if (cacheKey == null || cacheKey.isBlank() || raw.isBlank()) return
        val key = conversationListRawKey(cacheKey) ?: return
        preferences?.edit()?.putString(key, raw)?.apply()
    }

    fun resetState() {
        val accountId = currentAccountId
        if (accountId != null) {
            // The delegate is told about the current account before any state is wiped.
            featureRefreshDelegate?.onAccountChanged(accountId)
        }
        pcManager.setPendingNote(null)
        vpsManager.setPendingNote(null)
        agents.value = emptyList()
        agentFlows.values.forEach { it.value = emptyList() }
        agentResultsByLink.values.forEach { it.value = AgentCatalogState() }
        conversations.value = emptyList()
        unreadCounts.value = emptyMap()
        badgeCounts.value = emptyMap()
        dateLoadedCounts.value = emptyMap()
        modelsByLink.values.forEach { it.value = ModelVO.getAll() }
        itemStatesByLink.values.forEach { it.value = emptyMap() }
        detailsByLink.values.forEach { it.value = null }
        pendingKeys.clear()
        knownAgentIds.clear()
    }

    private fun saveSelectedDevice(device: RcPcDevice?, pairedForGuide: Boolean = false) {
        if (device == null) return
        // Without a current account nothing is persisted, and cachedPcDevice is left unchanged.
        val aliId = getCurrentAccountId() ?: return
        val editor = preferences?.edit() ?: return
        editor.putLong(deviceIdKeyFor(aliId), device.deviceId)
        editor.putString(deviceNameKeyFor(aliId), device.deviceName)
        // The stored paired flag comes from pairedForGuide (default false), not from
        // device.paired.
        editor.putBoolean(devicePairedKeyFor(aliId), pairedForGuide)
        editor.putString(devicePackageRegionKeyFor(aliId), device.packageRegion)
        editor.apply()
        cachedPcDevice.value = CachedPcDevice(device.deviceId, device.deviceName, device.packageRegion)
    }

    private fun saveBypassSandbox(value: Boolean) {
        val aliId = getCurrentAccountKey() ?: return
        preferences?.edit()?.putBoolean(bypassSandboxKey(aliId), value)?.apply()
    }

    suspend fun setBypassSandbox(value: Boolean): Result<Boolean> {
        if (!isReady("setBypassSandbox")) {
            return Result.failure(IllegalStateException("Runtime not initialized"))
        }
        val deviceId = pcManager.targetDeviceId2
        if (deviceId.isNullOrBlank()) {
            return Result.failure(IllegalStateException("No target device"))
        }
        val previous = bypassSandboxState.value
        // Setting the same value again makes no remote call and reports success.
        if (previous == value) {
            return Result.success(value)
        }
        // Optimistic update: the flow and the stored preference change before the remote call, so
        // observers see the new value at once. Both are reverted below if the call fails.
        bypassSandboxState.value = value
        saveBypassSandbox(value)
        val payload = mapOf("general" to mapOf("bypassSandbox" to value))
        // A thrown exception is folded into a failed Result, so the rollback path runs for it as
        // well.
        val result = try {
            pcManager.updateSettings(payload)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        if (result.isSuccess) {
            return Result.success(value)
        }
        val error = result.exceptionOrNull() ?: IllegalStateException("update failed")
        // Roll back only if the target device is still the one this call started with. If the user
        // switched devices meanwhile, the stored value belongs to the new device and must not be
        // overwritten.
        if (deviceId == pcManager.targetDeviceId2) {
            bypassSandboxState.value = previous
            saveBypassSandbox(previous)
        }
        return Result.failure(error)
    }

    fun getLocalizedString(@StringRes resId: Int): String {
        // Returns an empty string until an application has been attached.
        val resolved = application?.getString(resId)
        return if (resolved != null) resolved else ""
    }
}
