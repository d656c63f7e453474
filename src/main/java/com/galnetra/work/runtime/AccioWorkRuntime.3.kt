package com.galnetra.work.runtime

import com.galnetra.android.app.R
import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.space.SpaceTelemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppSpaceCache
import unnamed.AppSpaceCatalog
import unnamed.DeviceIdentity
import com.galnetra.work.runtime.LinkSession
import unnamed.ModelVO
import unnamed.PairedDeviceRegistry
import unnamed.PendingSwitch
import unnamed.RegionValidator
import unnamed.SdkConstants
import unnamed.TokenStore
import unnamed.WorkLifecycleToken

object AccioWorkRuntime {
    const val LAST_DEVICE_NAME_KEY = "last_device_name"
    const val LAST_DEVICE_PAIRED_KEY = "last_device_paired"
    const val CONVERSATION_LIST_RAW_PREFIX = "conversation_list_raw_"
    const val CONVERSATION_PAGE_SIZE = 20
    const val MAX_ATTEMPTS = 10
    const val TIMEOUT_MILLIS = 5000L

    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs started on this scope.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Main.immediate runs the block at once when the caller is already on the main thread, instead
     * of posting it.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val tokenStore = TokenStore()
    private val deviceMatcher = PairedDeviceRegistry()
    private val linkSessions: MutableMap<RcLinkType, LinkSession> = LinkedHashMap()

    lateinit var pcManager: RemoteControlManager
    lateinit var vpsManager: RemoteControlManager

    @Volatile
    private var pendingSwitch: PendingSwitch? = null

    @Volatile
    private var spaceSnapshotDeferred: Deferred<Result<RemoteSpaceSnapshot>>? = null

    private var pcSyncJob: Job? = null
    private var agentsJob: Job? = null

    @Volatile
    var linkTypeListener: ((RcLinkType) -> Unit)? = null

    // 把用户选中的 PC 设备事件转成可观察流，便于 UI 层订阅切换。
    private val _selectedPcDevice = MutableSharedFlow<PcLinkNoticeContext>(extraBufferCapacity = 1)

    @Volatile
    var active: PcLinkNoticeContext? = null
        private set

    /** 状态对外暴露值。 */
    val state: StateFlow<PairingState> = pairingState.asStateFlow()
    val statusFlow: StateFlow<CachedPcDevice>
    /** 对外公开当前 PC 设备列表。 */
    val pcDevicesFlow: StateFlow<List<RcPcDevice>>
    val connectionStateFlow: StateFlow<ConnectionFlags>
    private val _bootstrapState: MutableStateFlow<AgentsPaging>
    private val _badgeCounts: MutableStateFlow<Map<String, Int>>
    /** 对外公开当前会话列表。 */
    val conversationsFlow: StateFlow<List<ModelVO>>
    private val modelsByLink: Map<RcLinkType, MutableStateFlow<List<ModelVO>>>
    /** 对外公开当前 PC 连接 Flow。 */
    val pcConnectedFlow: StateFlow<Boolean>
    private val sessionStatusByLink: Map<RcLinkType, MutableStateFlow<Map<String, SessionStatus>>>
    private val arrayFieldNames: List<String>

    /**
     * Returns null, starting nothing, while a page is loading, when no pages remain, or while the
     * previous agents job is still active.
     */
    fun startAgentsLoadIfNeeded(): Job? {
        val currentLoad = _bootstrapState.value
        if (currentLoad.isLoadingInProgress() || !currentLoad.hasMorePages()) return null
        agentsJob?.takeIf { it.isActive }?.let { return null }
        agentsJob = loadAgentsPage(false)
        return agentsJob
    }

    /**
     * The fetched counts replace the whole map rather than merging into it.
     */
    private fun refreshMessageCounts(group: String, destination: MutableStateFlow<Map<String, Int>>): Job =
        ioScope.launch {
            destination.value = fetchMessageCounts(group)
        }

    /**
     * Does nothing for a link whose manager has not been initialized.
     */
    fun beginUserInitiatedReconnect(linkType: RcLinkType, pcDeviceId: String?) {
        when (linkType) {
            RcLinkType.PC -> {
                if (::pcManager.isInitialized) {
                    setPcReady(false)
                    // With no id given, the manager's current target device is the one forgotten
                    // for this account.
                    val deviceId = pcDeviceId ?: pcManager.getTargetDeviceId()
                    deviceMatcher.remove(getCurrentAccountId(), deviceId)
                    // The active notice is cleared only when it belongs to the device being
                    // dropped.
                    if (active?.pcDeviceId == deviceId) {
                        active = null
                    }
                    pcSyncJob?.cancel()
                    pcSyncJob = null
                    linkSessions.remove(RcLinkType.PC)
                    pcManager.disconnect()
                    if (pcManager.getConnectionState().value is WsConnectionState.Connected) {
                        refreshSpaceInfo()
                    }
                }
            }

            RcLinkType.VPS -> {
                if (::vpsManager.isInitialized) {
                    vpsManager.disconnect()
                    // While a space snapshot load is still active, the VPS link is disconnected
                    // but no reconnect is started.
                    val job = spaceSnapshotDeferred
                    if (job != null && job.isActive) {
                        return
                    }
                    // The pending switch is reset before reconnecting.
                    pendingSwitch?.reset()
                    mainScope.launch {
                        reconnectVps()
                    }
                    return
                }
            }
        }
    }

    fun loadMoreConversationsForAgent(agentId: String): Job = ioScope.launch {
        appendConversationsForAgent(agentId)
    }

    fun refreshModels(): Job = ioScope.launch {
        reloadModels()
    }

    fun loadMoreConversationsForDate(dateKey: String): Job = ioScope.launch {
        appendConversationsForDate(dateKey)
    }

    fun refreshPathMessageCounts(): Job = refreshMessageCounts("path", _badgeCounts)

    fun canConnect(
        token: WorkLifecycleToken,
        sessionReady: Boolean,
        connectionInFlight: Boolean,
        connectionReady: Boolean,
    ): Boolean = tokenStore.canConnect(token, sessionReady, connectionInFlight, connectionReady)

    fun loadMoreConversationsForPath(path: String): Job = ioScope.launch {
        appendConversationsForPath(path)
    }

    fun refreshSpaceInfo(): Job = mainScope.launch {
        syncSpaceInfo()
    }

    suspend fun bootstrapAppSpace(
        accountId: String,
        allowInitialAdoption: Boolean,
        trackingLoginType: String?,
    ): Result<AppSpaceCatalog> {
        val hasCachedSelection = AppSpaceCache.getCachedSelection(accountId) != null
        val telemetry = if (trackingLoginType != null) {
            SpaceTelemetry(
                "bootstrap_complete",
                "page_work_space_runtime",
                mapOf(
                    "loginType" to trackingLoginType,
                    "hasCachedSelection" to hasCachedSelection.toString(),
                    "unlockSource" to "none",
                ),
            )
        } else {
            null
        }
        // The finally below runs on every exit, so a cancellation or exception during the catalog
        // load still produces a cancelled report.
        try {
            val result = withContext(Dispatchers.IO) {
                loadAppSpaceCatalog(accountId, allowInitialAdoption)
            }
            // If the account changed while the catalog loaded, nothing here is applied, but the
            // result is still returned to the caller.
            if (result.isSuccess && getCurrentAccountId() == accountId) {
                val savedSelection = AppSpaceCache.getSelection(accountId)
                // 只有已保存的团队仍在目录中时，才保留待切换的空间。
                pendingSwitch = if (savedSelection != null) {
                    // A saved selection without a teamId is kept with no team check. One with a
                    // teamId is dropped if that team is missing from availableTeams.
                    val validSelection = if (savedSelection.teamId != null) {
                        savedSelection.takeIf { selection ->
                            result.getOrThrow().availableTeams.any { it.teamId == selection.teamId }
                        }
                    } else {
                        savedSelection
                    }
                    // The selection must also pass PendingSwitch.matches against the fresh
                    // catalog, or pendingSwitch becomes null.
                    if (validSelection != null) {
                        PendingSwitch(accountId, validSelection, false)
                            .takeIf { it.matches(result.getOrThrow()) }
                    } else {
                        null
                    }
                } else {
                    null
                }
                // The cached selection is cleared whenever it differs from the current app space
                // id.
                if (savedSelection != getCurrentAppSpaceId()) {
                    AppSpaceCache.setSelection(accountId, null)
                }
                withContext(Dispatchers.Main.immediate) {
                    applyPendingSwitch()
                }
                // Both managers are read without an isInitialized check, so they must be set
                // before a successful bootstrap reaches this point.
                if (pcManager.getConnectionState().value is WsConnectionState.Connected) {
                    refreshSpaceInfo()
                }
                if (vpsManager.getConnectionState().value is WsConnectionState.Connected) {
                    ioScope.launch {
                        syncVpsSpaceInfo()
                    }
                }
            }
            // This check is separate from the one above, so onAppSpaceBootstrapped and telemetry
            // also run when the catalog load failed.
            if (getCurrentAccountId() == accountId) {
                withContext(Dispatchers.Main.immediate) {
                    onAppSpaceBootstrapped(accountId)
                }
                val catalog = result.getOrNull()
                if (telemetry != null) {
                    val outcome = if (result.isSuccess) "success" else "failure"
                    val attributes = buildMap {
                        put("catalogOutcome", if (result.isSuccess) "success" else "failure")
                        // A failure gives "fallback". An interactive login with at least one team
                        // gives "show_selector". Every other case enters directly.
                        val decision = if (result.isFailure) {
                            "fallback"
                        } else if (trackingLoginType == "interactive") {
                            if (!catalog?.availableTeams.isNullOrEmpty()) "show_selector" else "enter_directly"
                        } else {
                            "enter_directly"
                        }
                        put("decision", decision)
                        // A cached selection on a restored login reports "cache" even when the
                        // catalog load failed.
                        val unlockSource = if (hasCachedSelection && trackingLoginType == "restored") {
                            "cache"
                        } else if (result.isSuccess) {
                            "catalog"
                        } else {
                            "fallback"
                        }
                        put("unlockSource", unlockSource)
                        if (catalog != null) {
                            put("teamCount", catalog.availableTeams.size.toString())
                        }
                        if (result.isFailure) {
                            put("errorLayer", "catalog")
                            put("errorCode", "UNKNOWN")
                        }
                    }
                    telemetry.finish(outcome, attributes)
                }
            }
            return result
        } finally {
            // 收尾上报 cancelled 状态。
            telemetry?.finish(
                "cancelled",
                mapOf("catalogOutcome" to "cancelled", "decision" to "cancelled"),
            )
        }
    }

    fun getManagerForLink(linkType: RcLinkType): RemoteControlManager = when (linkType) {
        RcLinkType.PC -> pcManager
        RcLinkType.VPS -> vpsManager
    }

    /**
     * A region that RegionValidator cannot normalize gets the unknown-region text. Otherwise the
     * wording depends on whether the SDK region is "CN".
     */
    fun regionMismatchMessage(pcRegion: String?): String {
        if (RegionValidator.normalize(pcRegion) == null) {
            return getString(R.string.work_pc_region_unknown)
        }

        return if (SdkConstants.getRegionName() == "CN") {
            getString(R.string.work_pc_region_mismatch_cn)
        } else {
            getString(R.string.work_pc_region_mismatch_global)
        }
    }

    /**
     * Null and any error that is not a RemoteCommandException both map to the generic unknown
     * message.
     */
    fun describeError(error: Throwable?): String {
        val typed = error as? RemoteCommandException
        if (typed != null) {
            return when (typed.errorCode) {
                RemoteErrorCode.AUTH_REQUIRED.code -> getString(R.string.work_error_auth_required)
                RemoteErrorCode.DEVICE_OFFLINE.code -> getString(R.string.work_error_device_offline)
                RemoteErrorCode.DEVICE_BUSY.code -> getString(R.string.work_error_device_busy)
                RemoteErrorCode.UNKNOWN_EVENT.code -> getString(R.string.work_error_version_outdated)
                RemoteErrorCode.EXECUTION_ERROR.code -> getString(R.string.work_error_command_failed)
                RemoteErrorCode.TIMEOUT.code -> getString(R.string.work_error_timeout)
                RemoteErrorCode.AUTH_FAILED.code -> getString(R.string.work_error_auth_failed)
                RemoteErrorCode.PERMISSION_DENIED.code -> getString(R.string.work_error_permission_denied)
                RemoteErrorCode.INVALID_PARAMS.code -> getString(R.string.work_error_invalid_params)
                RemoteErrorCode.NETWORK_ERROR.code -> getString(R.string.work_error_network)
                RemoteErrorCode.DEVICE_UNPAIRED.code -> getString(R.string.work_error_device_unpaired)
                // The refused message is built from the server's retryAfterSeconds.
                RemoteErrorCode.CONNECTION_REFUSED.code -> connectionRefusedMessage(typed.retryAfterSeconds)
                "9006" -> regionMismatchMessage("UNKNOWN")
                else -> getString(R.string.work_error_unknown)
            }
        }

        return getString(R.string.work_error_unknown)
    }

    // 只有与本机标识一致的设备才保留已配对标记。
    private fun normalizePairedFlags(devices: List<RcPcDevice>): List<RcPcDevice> {
        val localUtdid = DeviceIdentity.getUtdid()
        for (device in devices) {
            // Devices with a blank pairedAppUtdid keep their paired flag unchanged. The list is
            // modified in place and the same instance is returned.
            if (device.paired && !device.pairedAppUtdid.isBlank()) {
                device.paired = device.pairedAppUtdid == localUtdid
            }
        }
        return devices
    }

    /**
     * For example, aliId "42" gives the key "bypass_sandbox_42".
     */
    private fun bypassSandboxKey(aliId: String): String = "bypass_sandbox_$aliId"
}
