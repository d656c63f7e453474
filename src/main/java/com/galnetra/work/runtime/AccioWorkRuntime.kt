package com.galnetra.work.runtime

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.galnetra.work.aichat.bridge.RemoteControlTransport
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.runtime.vo.ConversationVO
import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.model.AccioWorkSpaceVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import unnamed.AgentCatalogState
import unnamed.AppSpaceCache
import unnamed.AppSpaceIds
import unnamed.AppSpaceState
import unnamed.ConnectionListener
import unnamed.PairedPcRegionChecker
import unnamed.PendingVpsSwitch
import unnamed.ScratchTokenStore
import unnamed.SpaceSession
import unnamed.ToastHelper
import unnamed.VpsSpaceLaunchContext
import unnamed.WorkspaceEntry

/**
 * Process-wide singleton, so all state here lives for the whole process and is shared by the PC
 * and VPS links.
 */
object AccioWorkRuntime {
    private const val LOG_TAG = "AccioWork-Runtime"
    /**
     * Renaming the file or any key below leaves values written under the old names unread.
     */
    private const val PREFS_NAME = "accio_work_runtime"
    private const val LAST_DEVICE_ID_KEY = "last_device_id"
    private const val lastDeviceNameKey = "last_device_name"
    private const val lastDevicePairedKey = "last_device_paired"
    private const val lastDevicePackageRegionKey = "last_device_package_region"
    /**
     * The prefixes below start composed preference keys; changing one leaves entries stored under
     * the old prefix unread.
     */
    private const val conversationListRawPrefix = "conversation_list_raw_"
    private const val bypassSandboxPrefix = "bypass_sandbox_"
    private const val pathConversationsPrefix = "path_convs_"
    private const val dateConversationsPrefix = "date_convs_"
    private const val PAGE_SIZE = 20
    private const val GROUPED_PAGE_SIZE = 20
    private const val SMALL_PAGE_SIZE = 10
    /**
     * 5 000 ms is 5 s; LONG_TIMEOUT_MS is 60 000 ms, one minute.
     */
    private const val SHORT_TIMEOUT_MS = 5000L
    private const val LONG_TIMEOUT_MS = 60000L
    private const val REMOTE_ERROR_CODE = "9006"

    @Volatile
    private var featureRefreshDelegate: AccioWorkFeatureRefreshDelegate? = null

    @Volatile
    private var currentAccountId: String? = null
    private var lastConnectedDeviceId: String? = null

    @Volatile
    private var pendingVpsSwitch: PendingVpsSwitch? = null

    @Volatile
    private var snapshotRequest: Deferred<Result<RemoteSpaceSnapshot>>? = null
    private var spaceRestored = false
    private var spaceSession: SpaceSession? = null
    private var pairingJob: Job? = null
    private var cachedSnapshot: RemoteSpaceSnapshot? = null
    private var agentsJob: Job? = null

    @Volatile
    private var activeNotice: ActiveNotice? = null

    @Volatile
    private var initialized = false
    private var application: Application? = null
    private lateinit var pcManager: RemoteControlManager
    private lateinit var vpsManager: RemoteControlManager
    private lateinit var transport: RemoteControlTransport
    private lateinit var vpsTransport: RemoteControlTransport
    private var preferences: SharedPreferences? = null
    private var conversationOffset = 0
    private var agentOffset = 0
    private var conversationsJob: Job? = null

    /**
     * Bound to the main looper, so posted callbacks always run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob lets one failed IO task end without cancelling its siblings.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Main.immediate skips re-dispatch when already on the main thread, so work launched from main
     * starts at once, in order. SupervisorJob keeps one failed child from cancelling the others.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val tokenStore = ScratchTokenStore()
    private val regionChecker = PairedPcRegionChecker()

    /**
     * Pairing starts Idle until a pairing attempt changes it.
     */
    private val _pairingState = MutableStateFlow<PairingState>(PairingState.Idle)
    val pairingState: StateFlow<PairingState> = _pairingState.asStateFlow()

    /**
     * No replay, so collectors that subscribe late miss earlier events. One extra buffer slot lets
     * a single tryEmit succeed while a collector is busy; a second one pending at that time is
     * refused.
     */
    private val _regionMismatchEvents = MutableSharedFlow<PcRegionMismatch>(extraBufferCapacity = 1)
    val regionMismatchEvents: SharedFlow<PcRegionMismatch> = _regionMismatchEvents

    /**
     * Same buffering as regionMismatchEvents: one buffered update, none replayed.
     */
    private val _workSpaceUpdates = MutableSharedFlow<AccioWorkSpaceVO>(extraBufferCapacity = 1)
    val workSpaceUpdates: SharedFlow<AccioWorkSpaceVO> = _workSpaceUpdates

    private val spaceCache = AppSpaceCache()

    private val connectionListeners = mutableMapOf<RcLinkType, ConnectionListener>()
    private val linkJobs = mutableMapOf<RcLinkType, Job>()
    private val connectingLinks = mutableSetOf<RcLinkType>()
    private val linkStates = mutableMapOf<RcLinkType, LinkRetryState>()

    /**
     * Same buffering as regionMismatchEvents: one buffered notice, none replayed.
     */
    private val _noticeEvents = MutableSharedFlow<ActiveNotice>(extraBufferCapacity = 1)
    val noticeEvents: SharedFlow<ActiveNotice> = _noticeEvents

    private val linkDeviceIds = mutableMapOf<RcLinkType, String>()

    private val _connectionEnabled = MutableStateFlow(false)
    val connectionEnabled: StateFlow<Boolean> = _connectionEnabled.asStateFlow()

    private val _bypassSandbox = MutableStateFlow(false)
    val bypassSandbox: StateFlow<Boolean> = _bypassSandbox.asStateFlow()

    @Volatile
    private var linkTypeListener: ((RcLinkType) -> Unit)? = null

    @Volatile
    private var activeLinkType: RcLinkType = RcLinkType.VPS

    private val _currentDevice = MutableStateFlow<RcPcDevice?>(null)
    val currentDevice: StateFlow<RcPcDevice?> = _currentDevice.asStateFlow()

    private val _cachedPcDevice = MutableStateFlow<CachedPcDevice?>(null)
    val cachedPcDevice: StateFlow<CachedPcDevice?> = _cachedPcDevice.asStateFlow()

    private val _pcDevices = MutableStateFlow<List<RcPcDevice>>(emptyList())
    val pcDevices: StateFlow<List<RcPcDevice>> = _pcDevices.asStateFlow()

    private val _sandboxStatus = MutableStateFlow<VpsSandboxStatus?>(null)
    val sandboxStatus: StateFlow<VpsSandboxStatus?> = _sandboxStatus.asStateFlow()

    private val _agents = MutableStateFlow<List<AgentVO>>(emptyList())
    val agents: StateFlow<List<AgentVO>> = _agents.asStateFlow()

    /**
     * Read-only map with entries for PC and VPS only, so each link keeps one flow for its whole
     * life; lookups for any other link type return null.
     */
    private val agentsByLink: Map<RcLinkType, MutableStateFlow<List<AgentVO>>> = mapOf(
        RcLinkType.PC to MutableStateFlow(emptyList()),
        RcLinkType.VPS to MutableStateFlow(emptyList()),
    )

    private val agentCatalogsByLink: Map<RcLinkType, MutableStateFlow<AgentCatalogState>> = mapOf(
        RcLinkType.PC to MutableStateFlow(AgentCatalogState()),
        RcLinkType.VPS to MutableStateFlow(AgentCatalogState()),
    )

    private val busyKeys = MutableStateFlow<Set<String>>(emptySet())

    private val _loadState = MutableStateFlow(LoadState())
    val loadState: StateFlow<LoadState> = _loadState.asStateFlow()

    private val _pagingState = MutableStateFlow(ConversationPaging())
    val pagingState: StateFlow<ConversationPaging> = _pagingState.asStateFlow()

    private val _conversations = MutableStateFlow<List<ConversationVO>>(emptyList())
    val conversations: StateFlow<List<ConversationVO>> = _conversations.asStateFlow()

    private val _agentConversationCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val agentConversationCounts: StateFlow<Map<String, Int>> = _agentConversationCounts.asStateFlow()

    private val _dateConversationCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val dateConversationCounts: StateFlow<Map<String, Int>> = _dateConversationCounts.asStateFlow()

    private val _pathConversationCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val pathConversationCounts: StateFlow<Map<String, Int>> = _pathConversationCounts.asStateFlow()

    private val _workspaceEntries = MutableStateFlow(WorkspaceEntry.defaultList())
    val workspaceEntries: StateFlow<List<WorkspaceEntry>> = _workspaceEntries.asStateFlow()

    private val workspaceEntriesByLink: Map<RcLinkType, MutableStateFlow<List<WorkspaceEntry>>> = mapOf(
        RcLinkType.PC to MutableStateFlow(WorkspaceEntry.defaultList()),
        RcLinkType.VPS to MutableStateFlow(WorkspaceEntry.defaultList()),
    )

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    private val sessionStatusesByLink: Map<RcLinkType, MutableStateFlow<Map<String, SessionStatus>>> = mapOf(
        RcLinkType.PC to MutableStateFlow(emptyMap()),
        RcLinkType.VPS to MutableStateFlow(emptyMap()),
    )

    private val spaceSelectionsByLink: Map<RcLinkType, MutableStateFlow<SpaceSelection?>> = mapOf(
        RcLinkType.PC to MutableStateFlow(null),
        RcLinkType.VPS to MutableStateFlow(null),
    )

    // Keys that may hold the list inside a raw response payload.
    private val listFieldKeys: List<String> = listOf("data", "list", "items", "records", "agents", "conversations")

    /**
     * LinkedHashSet keeps keys in the order they were first added.
     */
    private val refreshedKeys: MutableSet<String> = LinkedHashSet()
    private val pendingKeys: MutableSet<String> = LinkedHashSet()

    /**
     * The unchecked cast throws ClassCastException if AppSpaceIds holds a state of any other type.
     */
    private fun currentVpsLaunchContext(): VpsSpaceLaunchContext =
        (AppSpaceIds.state.value as AppSpaceState).vpsLaunch

    private fun showToast(context: Context, resId: Int) {
        ToastHelper.showText(context, context.getString(resId))
    }

    private fun onDeviceUnpairedCallback() {
        onDeviceUnpaired()
    }

    private fun onDeviceOfflineCallback() {
        onDeviceOffline()
    }

    private fun onPrimarySessionKicked() {
        onSessionKicked()
    }

    /**
     * Launched on mainScope, so the snapshot is applied on the main thread; with Main.immediate it
     * runs inline when the caller is already on main, and otherwise after the callback returns.
     */
    private fun onPrimarySnapshot(snapshot: RemoteSpaceSnapshot) {
        mainScope.launch { applyRemoteSnapshot(snapshot) }
    }

    /**
     * Same main-thread hop as the primary snapshot, but routed to syncRemoteSnapshot instead of
     * applyRemoteSnapshot.
     */
    private fun onSecondarySnapshot(snapshot: RemoteSpaceSnapshot) {
        mainScope.launch { syncRemoteSnapshot(snapshot) }
    }

    private fun onSecondarySessionKicked() {
        onSessionKicked()
    }

    /**
     * Resumption always runs on mainScope, so it is never on the callback's thread.
     */
    private fun onPendingVpsSwitchCompleted(error: Throwable?) {
        mainScope.launch { resumePendingVpsSwitch() }
    }
}
