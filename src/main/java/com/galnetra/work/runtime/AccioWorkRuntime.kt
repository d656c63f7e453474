/*
 * Holds the process-wide state of the remote work feature: one RemoteControlManager for the paired
 * PC and one for the cloud VPS, each with its own transport, plus the state flows the UI observes
 * (devices, pairing, agents, conversations, models, counts, sandbox status and readiness).
 * Connection callbacks from the two managers feed snapshot reconciliation, which compares each
 * link's reported space with the app space AppSpaceManager holds. Reconciliation either accepts
 * the space, disconnects a mismatching PC, or starts a VPS space switch through activeBinding and
 * pendingSnapshot. Home data is fetched over the PC link and cached in SharedPreferences under
 * keys built from the account, space, space epoch and device. Results are dropped when those keys
 * changed while a request was in flight. initialize must run first; most entry points return early
 * until it sets initialized.
 */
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
import unnamed.TeamCatalogLoader
import unnamed.AppSpaceState
import unnamed.ConnectionListener
import unnamed.PairedPcRegionChecker
import unnamed.PendingVpsSwitch
import unnamed.ScratchTokenStore
import unnamed.SpaceSession
import unnamed.ToastHelper
import unnamed.VpsSpaceLaunchContext
import unnamed.WorkspaceEntry
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sdk.aichat.remote.model.SpaceRole
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.alibaba.fastjson.JSON
import kotlinx.coroutines.withContext
import java.util.Locale
import unnamed.AgentFilter
import unnamed.AppSpaceManager
import unnamed.CatalogItem
import unnamed.ConversationConverter
import unnamed.PendingSpaceSwitch
import unnamed.VpsReadinessChecker
import unnamed.VpsSwitch
import unnamed.WorkLifecycleToken
import unnamed.WorkspaceRuntimeTracker
import com.galnetra.android.app.R
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import com.galnetra.work.space.SpaceTelemetry
import unnamed.DeviceIdentity
import unnamed.ModelVO
import unnamed.PendingSwitch
import unnamed.RegionValidator
import unnamed.SdkConstants
import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import unnamed.ConversationStateStore
import com.galnetra.work.sdk.aichat.store.SessionStatusStore.SessionStatus
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import unnamed.RuntimeGuards
import androidx.annotation.StringRes
import com.galnetra.work.sdk.aichat.remote.model.RcConnectionToken
import kotlinx.coroutines.delay
import unnamed.DeviceDecisionTracker
import unnamed.NetworkErrorCodes
import unnamed.SpaceSnapshotCache
import android.alibaba.member.base.MemberInterface
import com.galnetra.work.sdk.aichat.remote.command.VpsSessionService
import com.galnetra.work.runtime.ActiveNotice
import unnamed.ComposePluginItem
import unnamed.DebugConnectionSnapshot
import unnamed.AccioWorkDebugConnectionSnapshot
import unnamed.PreparedSessionStore
import unnamed.SessionHolder
import unnamed.SessionKickedPolicy
import unnamed.Skill
import unnamed.SpaceStateObserver
import unnamed.SpaceVerificationContext
import android.os.SystemClock
import com.galnetra.work.sdk.aichat.remote.telemetry.WorkTelemetry
import com.galnetra.work.space.isVpsSwitchNeeded
import com.alibaba.fastjson.JSONObject
import kotlinx.coroutines.CancellationException
import unnamed.DplLogger
import unnamed.MismatchAlertPolicy
import unnamed.RcPcDeviceChecks
import unnamed.RegionCheckResult
import unnamed.SpaceCheckLimiter
import com.alibaba.fastjson.JSONArray
import java.util.Calendar
import java.util.Objects
import android.util.Log
import unnamed.BadgeCountsState
import unnamed.EventTracker
import com.galnetra.work.session.AccioWorkServices
import com.galnetra.work.sdk.aichat.remote.model.MissingRemoteSpaceException
import com.galnetra.work.sidebar.SidebarConversationRepo
import unnamed.AiChatLinkResolver

object AccioWorkRuntime {
    /** The form callers use to reach the runtime (`AccioWorkRuntime.instance.x`). */
    val instance: AccioWorkRuntime get() = this
    private const val LOG_TAG = "AccioWork-Runtime"
    private const val PREFS_NAME = "accio_work_runtime"
    private const val LAST_DEVICE_ID_KEY = "last_device_id"
    const val lastDeviceNameKey = "last_device_name"
    const val lastDevicePairedKey = "last_device_paired"
    private const val lastDevicePackageRegionKey = "last_device_package_region"
    const val conversationListRawPrefix = "conversation_list_raw_"
    const val bypassSandboxPrefix = "bypass_sandbox_"
    private const val pathConversationsPrefix = "path_convs_"
    private const val dateConversationsPrefix = "date_convs_"
    const val PAGE_SIZE = 20
    private const val GROUPED_PAGE_SIZE = 20
    private const val SMALL_PAGE_SIZE = 10
    private const val SHORT_TIMEOUT_MS = 5000L
    private const val LONG_TIMEOUT_MS = 60000L
    private const val REMOTE_ERROR_CODE = "9006"

    /**
     * fetchDevices, fetchAgentsPage and reloadModels go through this delegate and fail with
     * "Feature refresh delegate is not installed" while it is null. logout, resetState and
     * refreshAccountState also notify it of logout or account changes.
     */
    @Volatile
    var featureRefreshDelegate: AccioWorkFeatureRefreshDelegate? = null

    /**
     * Account lookups in this object read SessionHolder through getCurrentAccountId, not this
     * field; logout is the only place that writes it, setting it to null.
     */
    @Volatile
    private var currentAccountId: String? = null
    /**
     * Written by runConnectToDevice right after connectPc, as the decimal text of the device id.
     */
    private var lastConnectedDeviceId: String? = null

    @Volatile
    private var pendingVpsSwitch: PendingVpsSwitch? = null

    @Volatile
    private var snapshotRequest: Deferred<Result<RemoteSpaceSnapshot>>? = null
    private var spaceRestored = false
    private var spaceSession: SpaceSession? = null
    var pairingJob: Job? = null
    private var cachedSnapshot: RemoteSpaceSnapshot? = null
    private var agentsJob: Job? = null

    /**
     * Context of the last PC space mismatch. reconcilePcSpace sets it when it disconnects the PC.
     * An aligned PC snapshot, clearNotice with an equal notice, refreshPendingSnapshot for the
     * current space and logout set it back to null.
     */
    @Volatile
    var activeNotice: ActiveNotice? = null

    /**
     * initialize sets this only after all wiring is done and logout clears it. isReady(caller),
     * isLinkConnected, isDeviceConnectable and both debug snapshots return early while it is
     * false.
     */
    @Volatile
    var initialized = false
    private var application: Application? = null
    /**
     * Both managers are lateinit and created in initialize. Reading one earlier throws
     * UninitializedPropertyAccessException, which is why beginUserInitiatedReconnect,
     * isPcConnected, updateSelectedLinkType and the debug snapshots check
     * ::pcManager.isInitialized or ::vpsManager.isInitialized first.
     */
    lateinit var pcManager: RemoteControlManager
    lateinit var vpsManager: RemoteControlManager
    internal lateinit var transport: RemoteControlTransport
    internal lateinit var vpsTransport: RemoteControlTransport
    /**
     * The "accio_work_runtime" preferences opened in initialize. Every read and write uses a safe
     * call, so before initialize reads give their defaults (0L, null, false) and writes do
     * nothing.
     */
    var preferences: SharedPreferences? = null
    private var conversationOffset = 0
    private var agentOffset = 0
    private var conversationsJob: Job? = null

    /**
     * Lets showToast be called from IO coroutines; the toast itself is always posted to the main
     * looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The SupervisorJob keeps one failing fetch from cancelling the other jobs launched here.
     * cancelJobs cancels the children without cancelling the scope, so later launches still run.
     */
    val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Main.immediate runs a launched block at once when the caller is already on the main thread,
     * instead of queueing it. The snapshot callbacks rely on this to reconcile on the main thread.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the lifecycle tokens of the connection. Account removal and change, disconnectAll and
     * reconnectAll, authToken and canConnect all go through this store.
     */
    val tokenStore = ScratchTokenStore()
    private val regionChecker = PairedPcRegionChecker()

    /**
     * Moves Idle → NeedAuth → WaitingConfirm → Paired, or ends in Failed, as runConnectToDevice
     * advances. Offline, unpaired, kick, mismatch and reset paths put it back to Idle.
     */
    val pairingState = MutableStateFlow<PairingState>(PairingState.Idle)

    /**
     * tryEmit with one extra buffer slot lets a single event wait for a slow collector. While that
     * slot is full the event is dropped, and with no collector nothing is kept for a later one.
     */
    private val _regionMismatchEvents = MutableSharedFlow<PcRegionMismatch>(extraBufferCapacity = 1)
    val regionMismatchEvents: SharedFlow<PcRegionMismatch> = _regionMismatchEvents

    /**
     * publishAppSpaceState emits the workspace the account is in after a catalog refresh or a
     * bootstrap.
     */
    private val _workSpaceUpdates = MutableSharedFlow<AccioWorkSpaceVO>(extraBufferCapacity = 1)
    val workSpaceUpdates: SharedFlow<AccioWorkSpaceVO> = _workSpaceUpdates

    private val spaceCache = AppSpaceCache()

    private val connectionListeners = mutableMapOf<RcLinkType, ConnectionListener>()
    /**
     * Holds the running PC space check started by verifyConnectedPcSpace. resetLink,
     * updateSelectedLinkType and logout cancel and remove entries, and the job removes its own
     * entry once it has completed.
     */
    val linkJobs = mutableMapOf<RcLinkType, Job>()
    private val connectingLinks = mutableSetOf<RcLinkType>()
    /**
     * One SpaceCheckLimiter per link. It records connection contexts and decides whether
     * verifyConnectedPcSpace may start another check or must reuse a pending one.
     */
    val linkStates = mutableMapOf<RcLinkType, SpaceCheckLimiter>()

    private val _noticeEvents = MutableSharedFlow<ActiveNotice>(extraBufferCapacity = 1)
    val noticeEvents: SharedFlow<ActiveNotice> = _noticeEvents

    /**
     * Last identity key per link for which linkTypeListener was told. onLinkStateChanged compares
     * and writes it under this map's lock, so the listener fires once for each distinct connection
     * identity.
     */
    val linkDeviceIds = mutableMapOf<RcLinkType, String>()

    /**
     * VPS readiness flag. onLinkStateChanged(VPS) sets it from isLinkConnected, and
     * applyReadyState sets it together with pcReady.
     */
    val connectionEnabled = MutableStateFlow<Boolean>(false)

    private val _bypassSandbox = MutableStateFlow(false)
    val bypassSandbox: StateFlow<Boolean> = _bypassSandbox.asStateFlow()

    @Volatile
    var linkTypeListener: ((RcLinkType) -> Unit)? = null

    /**
     * Part of the attempt key createSpaceSwitchLog builds for space telemetry.
     */
    @Volatile
    private var activeLinkType: RcLinkType = RcLinkType.VPS


    /**
     * Id, name and package region of the last saved PC. loadHomeSnapshot fills it from preferences
     * and saveSelectedDevice writes it, so home screens can show a device before the device list
     * arrives.
     */
    val cachedPcDevice = MutableStateFlow<CachedPcDevice?>(null)

    /**
     * The full PC device list. updateDevices and fetchDevices store it after normalizePairedFlags
     * has corrected the paired flags.
     */
    val pcDevices = MutableStateFlow<List<RcPcDevice>>(emptyList())

    /**
     * Last sandbox status the VPS manager reported. It is null until the first report and again
     * after resetAllState; isDeviceConnectable and resumePendingVpsSwitch read it.
     */
    private val _sandboxStatus = MutableStateFlow<VpsSandboxStatus?>(null)
    val sandboxStatus: StateFlow<VpsSandboxStatus?> = _sandboxStatus.asStateFlow()

    /**
     * The PC agent list. updateAgents mirrors agentFlows[PC] here for callers that only know the
     * single-link flow.
     */
    val agents = MutableStateFlow<List<AgentVO>>(emptyList())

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

    /**
     * PC conversations shown on the home screen. fetchConversations, appendConversations and
     * hasCache replace it, and most changes are followed by a cache write through
     * saveConversationListRaw.
     */
    val conversations = MutableStateFlow<List<ConversationVO>>(emptyList())

    /**
     * For each agent id, how many of its conversations have been loaded. appendConversationsFor
     * uses the value to pick the next page, and trimAgentLoadedCount can lower it.
     */
    val agentConversationCounts = MutableStateFlow<Map<String, Int>>(emptyMap())

    /**
     * Same per-date loaded counts for date filters; appendConversationsForDate and
     * trimDateLoadedCount maintain it.
     */
    val dateConversationCounts = MutableStateFlow<Map<String, Int>>(emptyMap())

    /**
     * Same per-path loaded counts for path filters; appendConversationsForPath and
     * trimPathLoadedCount maintain it.
     */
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

    private val refreshedKeys: MutableSet<String> = LinkedHashSet()
    /**
     * A LinkedHashSet, so iteration follows insertion order; resetState clears it.
     */
    val pendingKeys: MutableSet<String> = LinkedHashSet()

    /**
     * VpsSessionService reads the VPS launch context through this function, installed as a lambda
     * in initialize. The `as` cast throws ClassCastException if the state value is not an
     * AppSpaceState.
     */
    private fun currentVpsLaunchContext(): VpsSpaceLaunchContext =
        (AppSpaceManager.state.value as AppSpaceState).vpsLaunch

    /**
     * Resolves resId against the given context; callers go through the public showToast, which
     * posts this onto the main thread.
     */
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
     * PC snapshot callback. It hops onto mainScope so reconcilePcSpace runs on the main thread,
     * comparing with the app's space as it is when the coroutine runs.
     */
    private fun onPrimarySnapshot(snapshot: RemoteSpaceSnapshot) {
        mainScope.launch { reconcilePcSpace(snapshot, AppSpaceManager.state.value.space) }
    }

    /**
     * VPS snapshot callback. It is reconciled on the main thread like the PC one, but against the
     * app state that reconcileVpsSpace reads itself.
     */
    private fun onSecondarySnapshot(snapshot: RemoteSpaceSnapshot) {
        mainScope.launch { reconcileVpsSpace(snapshot) }
    }

    private fun onSecondarySessionKicked() {
        onSessionKicked()
    }

    /**
     * Whatever the error, the next step toward the pending VPS switch is retried on the main
     * scope.
     */
    private fun onPendingVpsSwitchCompleted(error: Throwable?) {
        mainScope.launch { resumePendingVpsSwitch() }
    }

    /**
     * Accio Work 远程工作区入口。
     */

    const val KEY_LAST_DEVICE_NAME = "last_device_name"
    const val KEY_CONVERSATION_LIST_RAW = "conversation_list_raw_"
    const val AGENT_PAGE_SIZE = 20
    const val CONVERSATION_PAGE_SIZE = 20
    const val GROUP_COUNT_LIMIT = 10
    const val RETRY_DELAY_MS = 5000L
    const val REFRESH_INTERVAL_MS = 60000L

    /** 正在进行中的远端空间快照拉取。 */
    @Volatile
    var pendingSnapshot: Deferred<Result<RemoteSpaceSnapshot>>? = null

    private var devicesRefreshed = false

    private var pendingSpaceSwitch: PendingSpaceSwitch? = null

    private var deviceRefreshJob: Job? = null




    private var sp: SharedPreferences? = null

    /**
     * reloadAgents sets this to 0 and a successful fetchAgentsPage sets it to 1.
     */
    private var agentPageIndex = 0
    /**
     * Number of agents in the last loaded catalog; reloadAgents sets it to 0 before loading again.
     */
    private var agentLoadedCount = 0
    /**
     * The load started by reloadAgents. Keeping it lets the next reload or cancelAgentsJob cancel
     * it before it writes.
     */
    private var agentsLoadJob: Job? = null

    /**
     * Same dispatcher setup as mainScope. The connection-state observers from initialize, the
     * pending VPS switch tasks, sandbox link updates and refreshAfterInit run here.
     */
    val backgroundScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate,
    )


    // ==================== 对外 flow ====================

    val deviceState = MutableStateFlow<RcPcDevice?>(null)









    // ==================== 日期筛选数据 ====================

    /** 按日期分组的数量缓存 */

    /** 日期筛选条目总数 */

    private val conversationListFlow: StateFlow<List<CatalogItem>> = MutableStateFlow(emptyList())


    /**
     * Stores the status first, because isDeviceConnectable reads sandboxStatus when the VPS link
     * state is recomputed. It then reports the status with the manager's sandbox id, instance id
     * and active session id.
     */
    private fun onSandboxStatusChanged(status: VpsSandboxStatus) {
        _sandboxStatus.value = status
        backgroundScope.launch { onLinkStateChanged(RcLinkType.VPS) }
        RemoteEventReporter.reportSandboxStatus(
            status.value,
            vpsManager.sandboxId,
            vpsManager.instanceId,
            vpsManager.getActiveSessionId(),
        )
    }

    /** 仅团队空间时返回当前团队 id。 */
    val currentTeamId: String?
        get() = currentWorkspace?.takeIf { it.isTeamSpace }?.teamId

    fun agentsStateFlow(): StateFlow<List<AgentVO>> = agents

    /**
     * 观察 runtime 是否已完成启动。
     */
    fun isStarted(): Boolean = initialized

    /** 取消正在进行的加载，从第一页重新拉取 agent。 */
    fun reloadAgents(): Job {
        // Cancelling first keeps an older load from overwriting the paging state after this reset.
        agentsLoadJob?.cancel()
        agentPageIndex = 0
        agentLoadedCount = 0
        // The new job is kept in agentsLoadJob so the next reload or cancelAgentsJob can stop it.
        return loadAgentsPage(true).also { agentsLoadJob = it }
    }

    /**
     * Returns the agent paging state (loaded count, total, loading, hasMore) that fetchAgentsPage
     * writes and startAgentsLoadIfNeeded reads.
     */
    fun spaceState(): StateFlow<AgentsPaging> = _bootstrapState

    /**
     * 只有 runtime 已启动，并且底层 WebSocket 已完成握手，才视为已连接。
     */
    fun isLinkConnected(linkType: RcLinkType): Boolean {
        if (!initialized) {
            return false
        }
        // VPS readiness is worked out separately, by isDeviceConnectable.
        if (linkType == RcLinkType.VPS) {
            return isDeviceConnectable()
        }
        val state = AppSpaceManager.state.value
        // The PC counts as connected only when the session belongs to the signed-in account, is
        // ready, is neither switching nor blocked, and the socket is Connected.
        if (state.accountId == getCurrentAccountId() && state.isReady && !state.isSwitching && !state.isBlocked &&
            pcManager.getConnectionState().value is WsConnectionState.Connected
        ) {
            // The PC must also report the same space the app selected. A PC connected in a team
            // space while the app is in personal space returns false.
            val snapshot = pcManager.getSpaceSnapshot()
            if (snapshot?.identity == state.spaceId) {
                return true
            }
        }
        return false
    }

    /**
     * Reloads the team catalog on IO, publishes the workspace, and falls back to personal space
     * when the requested team has left the catalog. If workspaceEnabled flipped, it clears the
     * home data and reconciles the PC space again.
     */
    suspend fun refreshAppSpaceCatalog(accountId: String): Result<AppSpaceState> {
        val before = AppSpaceManager.state.value
        val result = withContext(Dispatchers.IO) {
            AppSpaceManager.refreshAccountCatalog(accountId) { TeamCatalogLoader().loadTeams() }
        }
        // A failed load or an account change during the load returns the result untouched, so a
        // late catalog never rewrites another account's state.
        if (result.isFailure || getCurrentAccountId() != accountId) {
            return result
        }
        val state = result.getOrThrow()
        withContext(Dispatchers.Main.immediate) {
            publishAppSpaceState()
        }
        // 请求的团队空间已不在可用团队中时，回退到个人空间
        val requested = getCurrentAppSpaceId()
        if (requested != null) {
            // Example: the requested team is "t1" and the catalog lists only "t2", so stale is
            // true and switchSpace with a null target clears activeBinding and the saved pending
            // space. A personal request (teamId null) is never stale.
            val stale = requested.teamId != null && state.teams.none { it.teamId == requested.teamId }
            if (stale) {
                switchSpace(accountId, null, false)
            }
        }
        // With workspaceEnabled unchanged nothing else depends on the new catalog, so the result
        // is returned as is.
        if (state.workspaceEnabled == before.workspaceEnabled) {
            return result
        }
        // A flipped workspaceEnabled clears every link's home data first, then reconciles the PC's
        // current snapshot against the new space.
        resetState()
        reconcilePcSpace(pcManager.getSpaceSnapshot(), state.space)
        return result
    }

    fun conversationsStateFlow(): StateFlow<AppSpaceState> = AppSpaceManager.state

    /** The app space session of the signed-in account, as AppSpaceManager publishes it. */
    val sessionStateFlow: StateFlow<AppSpaceState> get() = AppSpaceManager.state

    /** Tells observers of [workSpaceUpdates] which workspace the refreshed catalog leaves the account in. */
    private fun publishAppSpaceState() {
        // tryEmit sends nothing when currentWorkspace is null, which happens without an account or
        // before the space state is ready.
        currentWorkspace?.let { _workSpaceUpdates.tryEmit(it) }
    }

    /** Reloads the session's home data (agents, conversations, models, counts); null until the runtime is ready. */
    fun refreshSession(): Job? {
        if (!isReady("refreshSession")) return null
        // All four steps run one after another in a single IO coroutine, and each is awaited
        // before the next. The counts step uses group null and writes conversationCounts.
        return ioScope.launch {
            fetchAgentsPage(true)
            fetchConversations(true)
            reloadModels()
            fetchMessageCounts(null, conversationCounts)
        }
    }

    /** Applies a remote space snapshot to the link that reports it; each reconcile ignores a snapshot its manager no longer holds. */
    suspend fun applySnapshotToSpace(snapshot: RemoteSpaceSnapshot) {
        reconcilePcSpace(snapshot, AppSpaceManager.state.value.space)
        reconcileVpsSpace(snapshot)
    }

    /** Makes the switch restored from the saved selection the one the VPS link follows. */
    private fun applyPendingSwitch() {
        // bootstrapAppSpace calls this on the main thread after it has worked out pendingSwitch; a
        // null pendingSwitch clears activeBinding.
        activeBinding = pendingSwitch
    }

    /** The PC session became ready: its link state is recomputed. */
    private fun onPcReady() {
        onLinkStateChanged(RcLinkType.PC)
    }

    /** True while a user space switch tears the links down and rebinds them. */
    @Volatile
    private var isReady = false

    private fun clearAgentResults() {
        // Puts every link's catalog result back to an empty AgentCatalogState; the agent lists
        // themselves are left as they are.
        agentResultsByLink.values.forEach { it.value = AgentCatalogState() }
    }

    private fun cancelAgentsJob() {
        // Only the load started by reloadAgents is stopped; jobs from startAgentsLoadIfNeeded are
        // kept in agentsJob and stay running.
        agentsLoadJob?.cancel()
    }

    /** Marks both links ready or not at once, as a space switch or a failed space check does. */
    private fun applyReadyState(ready: Boolean) {
        // pcReady and the PC tracker entry change together; the VPS side only changes
        // connectionEnabled here.
        setPcReady(ready)
        connectionEnabled.value = ready
    }

    /** The VPS reached the pending switch target, so the switch is forgotten for [accountId]. */
    internal fun completePendingSwitch(accountId: String, error: Throwable?) {
        // The error argument is not read: any completion forgets the binding and the saved pending
        // space alike.
        activeBinding = null
        AppSpaceManager.savePendingSpace(accountId, null)
    }

    /** Reloads the PC device list so the selected device's online and paired state is current. */
    fun syncDeviceState(): Job = refreshDevices(false)

    /**
     * Connects the PC [deviceId], asking for pairing first when it is not paired yet, and loads its
     * home data once connected. The PC connect itself never switches to the cloud runtime, whatever
     * [allowVpsFallback] says.
     */
    fun requestPcConnect(deviceId: Long, allowVpsFallback: Boolean = false): Job =
        connectToDevice(deviceId, allowPairing = true, bootstrapPcFeatures = true, userInitiatedPcConnection = false)

    /** Publishes [device] as the current PC without touching its connection. */
    fun notifyDeviceChanged(device: RcPcDevice) {
        deviceState.value = device
    }

    /** A PC recorded for another space of this account is bound there and must not be connected here. */
    fun isDeviceBound(deviceId: String?): Boolean =
        deviceMatcher.isConflicting(getCurrentAccountId(), deviceId, sessionStateFlow.value.spaceId)

    /**
     * The negation of the same check; conversationsStateFlow and sessionStateFlow both return
     * AppSpaceManager.state, so the space id compared is the same one.
     */
    fun isCurrentSpaceDevice(deviceId: String?): Boolean =
        !deviceMatcher.isConflicting(getCurrentAccountId(), deviceId, conversationsStateFlow().value.spaceId)

    /**
     * force true publishes the fetched first page as the whole list; false merges it into the
     * current list through mergeConversationPage.
     */
    fun refreshConversations(force: Boolean = false): Job =
        ioScope.launch { fetchConversations(force) }

    fun appContext(): Context? = application?.applicationContext

    /**
     * Decides VPS readiness by passing five inputs to VpsReadinessChecker.canReuseSession: socket
     * connected, sandbox status, target device id, space readiness, and whether a space resolution
     * is still in flight.
     */
    fun isDeviceConnectable(): Boolean {
        if (!initialized) {
            return false
        }
        val state = conversationsStateFlow().value
        val connected = vpsManager.getConnectionState().value is WsConnectionState.Connected
        val status = sandboxStatus.value?.value
        val deviceId = vpsManager.getTargetDeviceId()
        val accountId = state.accountId
        // The space counts as ready only with a non-blank account equal to the signed-in one, VPS
        // switching enabled, a ready state and no block.
        val spaceReady = !accountId.isNullOrBlank() && state.accountId == getCurrentAccountId() &&
            VpsSwitch.isEnabled() && state.isReady && !state.isBlocked
        // 仍有空间选择或快照拉取在进行时，视为解析中
        var resolving = true
        // While activeBinding holds a space, resolving stays true. Without one, it turns false
        // only when no snapshot task is active and the state is not restoring; for example,
        // pendingSnapshot completed and isRestoring false give false.
        if (getCurrentAppSpaceId() == null) {
            val fetch = pendingSnapshot
            if ((fetch == null || !fetch.isActive) && !state.isRestoring) {
                resolving = false
            }
        }
        return VpsReadinessChecker.canReuseSession(connected, status, deviceId, spaceReady, resolving)
    }

    /**
     * Same flow as getHomeReady: the PC readiness flag.
     */
    fun isReadyState(): StateFlow<Boolean> = pcReady

    /**
     * Per-account preference keys: an aliId of "a1" gives "last_device_id_a1". The name, paired
     * and package region keys below follow the same pattern.
     */
    fun lastDeviceIdKey(aliId: String): String = "last_device_id_$aliId"

    fun refreshConversationsFullPage(): Job =
        ioScope.launch { fetchConversationsFullPage() }

    fun newLifecycleToken(): WorkLifecycleToken = tokenStore.newToken()

    fun conversationsState(): StateFlow<List<ConversationVO>> = conversations

    fun lastDeviceNameKey(aliId: String): String = "last_device_name_$aliId"

    /**
     * The "date" group fills dateConversationCounts. Unlike group null, these counts are published
     * without removing the ids of filtered PC agents.
     */
    fun refreshDateCounts(): Job = refreshMessageCounts("date", dateConversationCounts)

    /**
     * On the first connection, while the app still waits for its initial space and the PC link is
     * selected, the space the PC reports becomes the app's space. It returns true only when
     * AppSpaceManager accepted that space.
     */
    private suspend fun adoptInitialPcSpace(snapshot: RemoteSpaceSnapshot): Boolean {
        val linkType = RcLinkType.PC
        val state = conversationsStateFlow().value
        val accountId = getCurrentAccountId() ?: return false
        // Any of these states means the app already has, or is changing, its space, so adoption
        // does not apply.
        if (state.accountId != accountId || state.isReady || state.isSwitching || state.isBlocked ||
            !state.awaitingInitialSpace || currentLinkType != linkType
        ) {
            return false
        }
        WorkspaceRuntimeTracker.recordSyncDecision(linkType.name.lowercase(Locale.ROOT), "adopt_selected", "unconfirmed")
        // A recorded PC link session is required, and the same object must still be stored after
        // the catalog refresh below.
        val session = linkSessions[linkType] ?: return false
        val teamId = snapshot.identity.teamId
        // 快照所属团队不在当前目录中时，先刷新目录再确认
        if (teamId != null && state.teams.none { it.teamId == snapshot.identity.teamId }) {
            if (refreshAppSpaceCatalog(accountId).isFailure) {
                return false
            }
        }
        val manager = pcManager
        // The catalog refresh suspends. If the account, the PC session, the selected link or the
        // PC's snapshot changed, or the socket dropped meanwhile, adoption is abandoned.
        if (getCurrentAccountId() == accountId && linkSessions[linkType] == session && currentLinkType == linkType &&
            snapshot == manager.getSpaceSnapshot() && manager.getConnectionState().value is WsConnectionState.Connected
        ) {
            // A true result makes reconcilePcSpace clear the home data, recompute the PC link and
            // reconcile the VPS.
            return AppSpaceManager.restoreRuntimeSpace(accountId, snapshot.identity, true)
        }
        return false
    }

    fun deviceStateFlow(): StateFlow<RcPcDevice?> = deviceState

    fun lastDevicePackageRegionKey(aliId: String): String = "last_device_package_region_$aliId"

    fun refreshDeviceSettings(): Job =
        ioScope.launch { fetchDeviceSettings() }

    /**
     * getValue throws for a missing key, but the map is built with associateWith over every
     * RcLinkType, so each link has an entry. The same holds for the other per-link maps built that
     * way.
     */
    fun agentCatalogStateFor(linkType: RcLinkType): StateFlow<AgentCatalogState> =
        agentResultsByLink.getValue(linkType).asStateFlow()

    /**
     * Null without an account or before the state is ready. Team name and role come from the
     * catalog entry with the space's team id; a team id not in the catalog yields a null name and
     * SpaceRole.fromRaw(null).
     */
    val currentWorkspace: AccioWorkSpaceVO?
        get() {
            val spaceState = AppSpaceManager.state.value
            val accountId = spaceState.accountId ?: return null
            if (!spaceState.isReady) return null
            val teamInfo = spaceState.teams.find { it.teamId == spaceState.spaceId.teamId }
            return AccioWorkSpaceVO(spaceState.spaceId.kind, spaceState.spaceId.teamId, teamInfo?.teamName, SpaceRole.fromRaw(teamInfo?.role))
        }

    fun lastDevicePairedKey(aliId: String): String = "last_device_paired_$aliId"

    fun refreshDevices(autoConnect: Boolean): Job =
        ioScope.launch { fetchDevices(autoConnect) }

    /** 观察按 linkType 分桶后的 agent 列表。 */
    fun getAgentsFlowFor(linkType: RcLinkType): StateFlow<List<AgentVO>> =
        agentFlows.getValue(linkType).asStateFlow()

    fun dateFilterCountsState(): StateFlow<Map<String, Int>> = dateConversationCounts

    fun loadAgentsPage(reset: Boolean): Job =
        ioScope.launch { fetchAgentsPage(reset) }

    /** 把新会话并入列表并写入缓存，返回新增条数。 */
    private fun appendConversations(items: List<ConversationVO>): Int {
        // An empty page changes nothing and writes no cache.
        if (items.isEmpty()) {
            return 0
        }
        // Pages are converted first, then conversations of the agents in agentIdSetState are
        // removed.
        val filtered = AgentFilter.filterBlockedConversations(ConversationConverter.convert(items), agentIdSetState.value)
        if (filtered.isEmpty()) {
            return 0
        }
        // Only ids not yet in the list are added, and existing entries are kept as they were.
        // Example: list [a, b] and page [b, c] add only c and return 1.
        val knownIds = conversations.value.map { it.id }.toSet()
        val added = filtered.filter { it.id !in knownIds }
        if (added.isEmpty()) {
            return 0
        }
        // The whole list is re-sorted newest first after every append, so new older items move
        // down into place.
        val merged = (conversations.value + added).sortedByDescending { it.updatedAt }
        conversations.value = merged
        // Cache key: the selected PC's id as text, or the manager's target device when no device
        // is selected.
        val cacheKey = pcDeviceState.value?.deviceId?.toString() ?: pcManager.getTargetDeviceId()
        val raw = JSON.toJSONString(merged)
        saveConversationListRaw(cacheKey, raw)
        return added.size
    }

    const val LAST_DEVICE_NAME_KEY = "last_device_name"
    const val LAST_DEVICE_PAIRED_KEY = "last_device_paired"
    const val CONVERSATION_LIST_RAW_PREFIX = "conversation_list_raw_"
    const val MAX_ATTEMPTS = 10
    const val TIMEOUT_MILLIS = 5000L

    /**
     * AppSpaceCache records which device of an account is bound to which space. isDeviceBound and
     * isCurrentSpaceDevice query it, and reconcilePcSpace adds to it.
     */
    val deviceMatcher = AppSpaceCache()
    /**
     * A LinkedHashMap keyed by link. logout, refreshAccountState and remoteSnapshot lock it;
     * beginUserInitiatedReconnect removes the PC entry without the lock.
     */
    private val linkSessions: MutableMap<RcLinkType, LinkSession> = LinkedHashMap()


    @Volatile
    private var pendingSwitch: PendingSwitch? = null

    @Volatile
    private var spaceSnapshotDeferred: Deferred<Result<RemoteSpaceSnapshot>>? = null

    /**
     * beginUserInitiatedReconnect and handleStop cancel this job and set the field to null.
     */
    private var pcSyncJob: Job? = null


    // 把用户选中的 PC 设备事件转成可观察流，便于 UI 层订阅切换。
    private val _selectedPcDevice = MutableSharedFlow<PcLinkNoticeContext>(extraBufferCapacity = 1)

    @Volatile
    var active: PcLinkNoticeContext? = null
        private set

    /** 状态对外暴露值。 */
    val state: StateFlow<PairingState> = pairingState.asStateFlow()
    val statusFlow: StateFlow<CachedPcDevice?> = cachedPcDevice
    /** 对外公开当前 PC 设备列表。 */
    private val _bootstrapState = MutableStateFlow(AgentsPaging())
    /** 对外公开当前会话列表。 */
    /** 对外公开当前 PC 连接 Flow。 */

    fun startAgentsLoadIfNeeded(): Job? {
        // Returns null while a load is marked in progress or paging reports no further pages.
        val currentLoad = _bootstrapState.value
        if (currentLoad.isLoadingMore || !currentLoad.hasMore) return null
        // A previous job that is still active also returns null, so two loads never run from here
        // at once.
        agentsJob?.takeIf { it.isActive }?.let { return null }
        // Otherwise a non-reset load starts, and its job is kept and returned.
        agentsJob = loadAgentsPage(false)
        return agentsJob
    }

    private fun refreshMessageCounts(group: String?, destination: MutableStateFlow<Map<String, Int>>): Job =
        ioScope.launch {
            fetchMessageCounts(group, destination)
        }

    /**
     * Tears down the chosen link before a user-driven reconnect, so stale readiness, device
     * bindings or half-done sessions do not survive into the new attempt.
     */
    fun beginUserInitiatedReconnect(linkType: RcLinkType, pcDeviceId: String?) {
        when (linkType) {
            RcLinkType.PC -> {
                if (::pcManager.isInitialized) {
                    // The PC is marked not ready first, so observers stop treating it as usable
                    // during teardown.
                    setPcReady(false)
                    val deviceId = pcDeviceId ?: pcManager.getTargetDeviceId()
                    // Forgets the space binding recorded for this device, so isDeviceBound no
                    // longer blocks connecting it.
                    deviceMatcher.remove(getCurrentAccountId(), deviceId)
                    if (active?.pcDeviceId == deviceId) {
                        active = null
                    }
                    // The running PC space sync and the recorded PC link session are dropped
                    // before the session closes.
                    pcSyncJob?.cancel()
                    pcSyncJob = null
                    linkSessions.remove(RcLinkType.PC)
                    pcManager.closeSession()
                    // When the socket is still Connected after closeSession, the space is checked
                    // again through refreshSpaceInfo.
                    if (pcManager.getConnectionState().value is WsConnectionState.Connected) {
                        refreshSpaceInfo()
                    }
                }
            }

            RcLinkType.VPS -> {
                if (::vpsManager.isInitialized) {
                    vpsManager.disconnectVps()
                    val job = spaceSnapshotDeferred
                    // A space switch still running is left to finish, and no new VPS connection is
                    // opened.
                    if (job != null && job.isActive) {
                        return
                    }
                    // Otherwise the saved switch is reset and the VPS reconnects from the main
                    // scope with trigger "user_reconnect".
                    pendingSwitch?.reset()
                    mainScope.launch {
                        vpsManager.connectVps("user_reconnect")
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

    fun refreshPathMessageCounts(): Job = refreshMessageCounts("path", _pathConversationCounts)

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

    /**
     * Runs the space bootstrap on IO. If the account is unchanged, it restores a still valid saved
     * switch, re-checks both connected links, publishes the workspace and reports bootstrap
     * telemetry.
     */
    suspend fun bootstrapAppSpace(
        accountId: String,
        allowInitialAdoption: Boolean,
        trackingLoginType: String?,
    ): Result<AppSpaceState> {
        // Read before the bootstrap runs, so the telemetry reports whether a selection was cached
        // at the start.
        val hasCachedSelection = AppSpaceManager.getSavedSpace(accountId) != null
        // Telemetry exists only when a login type is given; without one, nothing below reports.
        val telemetry = if (trackingLoginType != null) {
            SpaceTelemetry.SpaceTelemetryTracker(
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
        try {
            val result = withContext(Dispatchers.IO) {
                bootstrapAppSpaceResult(accountId, allowInitialAdoption)
            }
            // The state is only applied for the account that started the bootstrap; a different
            // signed-in account gets neither the pending switch nor the link checks.
            if (result.isSuccess && getCurrentAccountId() == accountId) {
                val savedSelection = AppSpaceManager.getSavedSpace(accountId)
                // 只有已保存的团队仍在目录中时，才保留待切换的空间。
                pendingSwitch = if (savedSelection != null) {
                    val validSelection = if (savedSelection.teamId != null) {
                        savedSelection.takeIf { selection ->
                            result.getOrThrow().teams.any { it.teamId == selection.teamId }
                        }
                    } else {
                        savedSelection
                    }
                    // A valid selection still has to match the new state. Example: saved team "t1"
                    // listed in teams gives PendingSwitch(account, t1, false) if it matches; "t1"
                    // missing from teams gives null.
                    if (validSelection != null) {
                        PendingSwitch(accountId, validSelection, false)
                            .takeIf { it.matches(result.getOrThrow()) }
                    } else {
                        null
                    }
                } else {
                    null
                }
                // Compared with activeBinding before applyPendingSwitch below replaces it; a
                // difference clears the cached selection for the account.
                if (savedSelection != getCurrentAppSpaceId()) {
                    AppSpaceCache.setSelection(accountId, null)
                }
                withContext(Dispatchers.Main.immediate) {
                    applyPendingSwitch()
                }
                // A connected PC has its space re-verified, and a connected VPS reconciles its
                // current snapshot on IO.
                if (pcManager.getConnectionState().value is WsConnectionState.Connected) {
                    refreshSpaceInfo()
                }
                if (vpsManager.getConnectionState().value is WsConnectionState.Connected) {
                    ioScope.launch {
                        reconcileConnectedVps()
                    }
                }
            }
            // Runs after success and after failure, as long as the account did not change.
            if (getCurrentAccountId() == accountId) {
                withContext(Dispatchers.Main.immediate) {
                    onAppSpaceBootstrapped(accountId)
                }
                val catalog = result.getOrNull()
                if (telemetry != null) {
                    val outcome = if (result.isSuccess) "success" else "failure"
                    val attributes = buildMap {
                        put("catalogOutcome", if (result.isSuccess) "success" else "failure")
                        // Example: an interactive login that loaded two teams gives
                        // "show_selector"; the same login with no teams gives "enter_directly"; a
                        // failed catalog always gives "fallback".
                        val decision = if (result.isFailure) {
                            "fallback"
                        } else if (trackingLoginType == "interactive") {
                            if (!catalog?.teams.isNullOrEmpty()) "show_selector" else "enter_directly"
                        } else {
                            "enter_directly"
                        }
                        put("decision", decision)
                        // "cache" needs both a cached selection and a restored login; otherwise
                        // success gives "catalog" and failure "fallback".
                        val unlockSource = if (hasCachedSelection && trackingLoginType == "restored") {
                            "cache"
                        } else if (result.isSuccess) {
                            "catalog"
                        } else {
                            "fallback"
                        }
                        put("unlockSource", unlockSource)
                        if (catalog != null) {
                            put("teamCount", catalog.teams.size.toString())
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

    /**
     * The when is exhaustive over RcLinkType, so each link maps to its own manager.
     */
    fun getManagerForLink(linkType: RcLinkType): RemoteControlManager = when (linkType) {
        RcLinkType.PC -> pcManager
        RcLinkType.VPS -> vpsManager
    }

    fun regionMismatchMessage(pcRegion: String?): String {
        // A region that does not normalise gets the unknown-region text; otherwise the text
        // depends on whether the app's region name is "CN".
        if (RegionValidator.getNormalizedRegion(pcRegion) == null) {
            return getLocalizedString(R.string.work_pc_region_unknown)
        }

        return if (SdkConstants.getRegionName() == "CN") {
            getLocalizedString(R.string.work_pc_region_mismatch_cn)
        } else {
            getLocalizedString(R.string.work_pc_region_mismatch_global)
        }
    }

    fun describeError(error: Throwable?): String {
        // Only a RemoteCommandException carries a code; any other error, and any code not listed,
        // gives the generic unknown text.
        val typed = error as? RemoteCommandException
        if (typed != null) {
            return when (typed.errorCode) {
                RemoteErrorCode.AUTH_REQUIRED.code -> getLocalizedString(R.string.work_error_auth_required)
                RemoteErrorCode.DEVICE_OFFLINE.code -> getLocalizedString(R.string.work_error_device_offline)
                RemoteErrorCode.DEVICE_BUSY.code -> getLocalizedString(R.string.work_error_device_busy)
                RemoteErrorCode.UNKNOWN_EVENT.code -> getLocalizedString(R.string.work_error_version_outdated)
                RemoteErrorCode.EXECUTION_ERROR.code -> getLocalizedString(R.string.work_error_command_failed)
                RemoteErrorCode.TIMEOUT.code -> getLocalizedString(R.string.work_error_timeout)
                RemoteErrorCode.AUTH_FAILED.code -> getLocalizedString(R.string.work_error_auth_failed)
                RemoteErrorCode.PERMISSION_DENIED.code -> getLocalizedString(R.string.work_error_permission_denied)
                RemoteErrorCode.INVALID_PARAMS.code -> getLocalizedString(R.string.work_error_invalid_params)
                RemoteErrorCode.NETWORK_ERROR.code -> getLocalizedString(R.string.work_error_network)
                RemoteErrorCode.DEVICE_UNPAIRED.code -> getLocalizedString(R.string.work_error_device_unpaired)
                // Connection refused includes the retry wait when the server sent a positive
                // number of seconds.
                RemoteErrorCode.CONNECTION_REFUSED.code -> connectionRefusedMessage(typed.retryAfterSeconds)
                "9006" -> regionMismatchMessage("UNKNOWN")
                else -> getLocalizedString(R.string.work_error_unknown)
            }
        }

        return getLocalizedString(R.string.work_error_unknown)
    }

    // 只有与本机标识一致的设备才保留已配对标记。
    private fun normalizePairedFlags(devices: List<RcPcDevice>): List<RcPcDevice> {
        // Devices are changed in place and the same list is returned. Example: paired with
        // pairedAppUtdid "X" while the local utdid is "Y" becomes unpaired; a blank pairedAppUtdid
        // leaves the flag as it is.
        val localUtdid = DeviceIdentity.getUtdid()
        for (device in devices) {
            if (device.paired && !device.pairedAppUtdid.isNullOrBlank()) {
                device.paired = device.pairedAppUtdid == localUtdid
            }
        }
        return devices
    }

    /**
     * Bypass-sandbox flag key per account key, for example "bypass_sandbox_k1".
     */
    private fun bypassSandboxKey(aliId: String): String = "bypass_sandbox_$aliId"

    // Shared runtime state for the paired PC and the VPS link: home-screen cache restore, account changes,
    // loaded counters and the pending VPS space switch.
    const val DEFAULT_PORT = "9006"




    /**
     * Links whose space has been checked since connecting. Only the PC is added, by
     * onLinkStateChanged and verifyConnectedPcSpace; reconcilePcSpace marks a mismatch notice
     * initial while the PC is absent.
     */
    val activeLinks = mutableSetOf<RcLinkType>()
    /**
     * Read-only view of selectedPcEvents, where reconcilePcSpace emits PC mismatch notices.
     */
    private val snapshotEvents: SharedFlow<ActiveNotice> get() = selectedPcEvents
    @Volatile
    var activeBinding: PendingSwitch? = null

    /**
     * Recomputes a link's readiness flag and, when the link is connected, builds the link's
     * identity key; linkTypeListener is told only when that key differs from the last one
     * recorded.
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
            // Only the PC is added to activeLinks here.
            if (linkType == RcLinkType.PC) activeLinks.add(linkType)
            val manager = if (linkType == RcLinkType.PC) pcManager else vpsManager
            val session = AppSpaceManager.state.value
            // The VPS key adds the connection key and the VPS storage key, so a new sandbox
            // connection or storage for the same space counts as a new identity; the PC adds "".
            val transportKey = if (linkType == RcLinkType.VPS) {
                "${manager.getConnectionKey()}|${session.accountId?.let { AppSpaceManager.getVpsStorageKey(it, session.spaceId) }}"
            } else {
                ""
            }
            // Example PC key: "acc1|<stableKey>|3|9|2|" for account acc1, space epoch 3, target
            // device 9 and connection epoch 2.
            val linkDeviceId = "${session.accountId}|${session.spaceId.stableKey}|${session.spaceEpoch}|" +
                "${manager.getTargetDeviceId()}|${manager.getConnectionEpoch()}|$transportKey"

            // Check and write happen under one lock, so two concurrent calls with the same key
            // notify once.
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


    @JvmName("workSpaceUpdatesFlow")
    fun getWorkSpaceUpdates(): SharedFlow<AccioWorkSpaceVO> = workSpaceUpdates

    @JvmName("snapshotEventsFlow")
    fun getSnapshotEvents(): SharedFlow<ActiveNotice> = snapshotEvents
    fun getModelsFlow(linkType: RcLinkType): StateFlow<List<ModelVO>> = modelsByLink.getValue(linkType).asStateFlow()

    fun getConversationLoadedCounts(): StateFlow<Map<String, Int>> = agentConversationCounts

    fun getHomeReady(): StateFlow<Boolean> = pcReady


    /**
     * Shows the cached PC home data before the device list arrives. It returns false when not
     * ready, a device is already selected, no device is saved or the region is refused; otherwise
     * it returns whether the caller should load fresh data.
     */
    fun restoreCachedHomeSnapshot(): Boolean {
        if (!isReady("restoreCachedHomeSnapshotForCurrentAccount")) return false
        if (pcDeviceState.value != null) return false

        val deviceId = lastPairedDeviceId()
        if (deviceId <= 0L) return false

        var needsBootstrap: Boolean
        val current = cachedPcDevice.value
        // A snapshot already loaded for the same device needs no reload; otherwise preferences are
        // read again and a bootstrap is asked for.
        if (current != null && current.snapshotDeviceId == deviceId) {
            needsBootstrap = false
        } else {
            loadHomeSnapshot(deviceId)
            needsBootstrap = true
        }

        val device = cachedPcDevice.value ?: return false
        // The check records and emits a mismatch event; on refusal the target device is cleared,
        // so nothing reconnects to that PC.
        if (!checkPcRegionAllowed(device.snapshotDeviceId, device.snapshotPackageRegion, "home_cache_restore", true, true, false)) {
            pcManager.updateTargetDeviceId(null)
            return false
        }

        val targetDeviceId = deviceId.toString()
        val currentTarget = pcManager.getTargetDeviceId()
        // The saved device becomes the target only when no target is set, keeping one another path
        // already chose.
        if (currentTarget.isNullOrBlank()) {
            pcManager.updateTargetDeviceId(targetDeviceId)
        }

        if (agents.value.isEmpty()) {
            reloadAgents()
            needsBootstrap = true
        }
        // A cached list that could be restored also asks for a bootstrap; an unrestorable one
        // leaves the flag as before.
        if (conversations.value.isEmpty()) needsBootstrap = hasCache(targetDeviceId) || needsBootstrap
        if (agentConversationCounts.value.isEmpty()) refreshConversationCounts()
        // Models count as missing while the flow still holds the placeholder list or is empty.
        if (models.value !== ModelVO.ALL && models.value.isNotEmpty()) {
            return needsBootstrap
        }
        // Missing models are reloaded, and a bootstrap is always asked for in that case.
        refreshModels()
        return true
    }

    fun lastPairedDeviceId(): Long {
        val accountId = getCurrentAccountId() ?: return 0L
        // 0 means no saved device: no account, no preferences yet, or no key written.
        return preferences?.getLong(lastDeviceIdKey(accountId), 0L) ?: 0L
    }

    val conversationListState: MutableStateFlow<ConversationListState> = MutableStateFlow(ConversationListState())
    var refreshJob: Job? = null


    /**
     * Null while no switch target is set, which isDeviceConnectable and syncSpaceInfo read as "no
     * space being resolved".
     */
    fun getCurrentAppSpaceId(): AppSpaceId? = activeBinding?.spaceId

    fun mergeConversationPage(pageItems: List<ConversationVO>): List<ConversationVO> {
        // Page entries replace list entries with the same id, and other list entries are kept.
        // Example: list [a(old), b] and page [a(new), c] give a(new), c and b before sorting.
        val pageIds = HashSet<String>(pageItems.size).apply { pageItems.forEach { add(it.id) } }
        return (pageItems + conversations.value.filterNot { it.id in pageIds })
            .sortedWith(ConversationRecencyOrder())
    }

    /**
     * Loads the conversation list cached for a device key into conversations and reports whether a
     * cached list was applied.
     */
    fun hasCache(cacheKey: String?): Boolean {
        // A blank key clears the list and marks it as not restored.
        if (cacheKey.isNullOrBlank()) {
            conversations.value = emptyList()
            conversationListState.value =
                conversationListState.value.copy(restoredFromCache = false, loadFailed = false)
            return false
        }
        // Without a resolved account and space, false is returned and neither the list nor the
        // flags change.
        val key = agentsRawKey(cacheKey) ?: return false
        val raw = preferences?.getString(key, null)
        if (raw.isNullOrBlank()) {
            conversationListState.value =
                conversationListState.value.copy(restoredFromCache = false, loadFailed = false)
            return false
        }
        // Unparseable JSON becomes an empty list, which is still published as restored from cache
        // and returns true.
        val cached: List<ConversationVO> = try {
            JSON.parseArray(raw, ConversationVO::class.java) ?: emptyList()
        } catch (e: Throwable) {
            emptyList()
        }
        val filtered = AgentFilter.filterBlockedConversations(ConversationConverter.convert(cached), agentIdSetState.value)
        conversations.value = filtered
        conversationListState.value =
            conversationListState.value.copy(restoredFromCache = true, loadFailed = false)
        return true
    }

    /**
     * Missing name or region become "". The snapshot is published in cachedPcDevice and also
     * returned.
     */
    fun loadHomeSnapshot(deviceId: Long): CachedPcDevice? {
        val accountId = getCurrentAccountId() ?: return null
        val snapshot = CachedPcDevice(
            deviceId,
            preferences?.getString(lastDeviceNameKey(accountId), null).orEmpty(),
            preferences?.getString(lastDevicePackageRegionKey(accountId), null).orEmpty()
        )
        cachedPcDevice.value = snapshot
        return snapshot
    }

    /**
     * Fills in each piece of home data that is missing for the device: agents are reloaded,
     * conversations restored from cache, counts and placeholder models refreshed. A blank device
     * id does nothing.
     */
    fun restoreHomeListCacheIfMissing(targetDeviceId2: String?) {
        val deviceId = targetDeviceId2
        if (deviceId.isNullOrBlank()) return
        val restoredAgents = agents.value.isEmpty().also { if (it) reloadAgents() }
        var restoredConversations = false
        if (conversations.value.isEmpty()) {
            restoredConversations = hasCache(deviceId)
        }
        if (agentConversationCounts.value.isEmpty()) refreshConversationCounts()
        val restoredModels = models.value === ModelVO.ALL || models.value.isEmpty()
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
        // The mismatch event is both emitted and tracked, with the user-initiated flag passed on.
        val result = checkPcRegion(
            deviceId = device.deviceId,
            pcRegion = device.packageRegion,
            trigger = trigger,
            emitMismatchEvent = true,
            trackMismatchEventState = true,
            userInitiatedPcConnection = userInitiatedPcConnection
        )
        // On a mismatch the PC session is reset to a failed pairing state and false is returned.
        if (result.isMismatch) {
            checkPairingState(trigger, result.reason)
            return false
        }
        return true
    }


    /**
     * Set by reconcilePcSpace when a switch's SpaceSnapshotCache accepted the PC's snapshot.
     */
    fun getCachedSnapshot(): RemoteSpaceSnapshot? = cachedSnapshot

    fun handleAccountRemoved(accountId: String): Boolean {
        // Logs out only when the token store held a token for that account.
        if (tokenStore.remove(accountId) == null) return false
        logout()
        return true
    }

    /**
     * Builds a new device object marked offline and paired; the original is not changed.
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





    fun checkPcRegionAllowed(
        deviceId: Long,
        pcRegion: String,
        trigger: String,
        emitMismatchEvent: Boolean,
        trackMismatchEventState: Boolean,
        userInitiatedPcConnection: Boolean
    ): Boolean {
        // The allowed flag is the negation of isMismatch from the full check, which records and
        // may emit as well.
        return !checkPcRegion(
            deviceId = deviceId,
            pcRegion = pcRegion,
            trigger = trigger,
            emitMismatchEvent = emitMismatchEvent,
            trackMismatchEventState = trackMismatchEventState,
            userInitiatedPcConnection = userInitiatedPcConnection
        ).isMismatch
    }


    fun handleAccountChange(accountId: String?): Boolean {
        // A non-null result from the store means the account changed, so the account state is
        // refreshed and true returned; null defers to whether the store matches the account.
        val currentId = tokenStore.update(accountId)
        return if (currentId == null) tokenStore.matches(accountId) else {
            refreshAccountState()
            true
        }
    }

    fun cancelPairing() {
        if (!isReady("cancelPairing")) return
        logState("cancel_pairing")
        pairingJob?.cancel()
        pairingJob = null
        // Pairing goes back to Idle even when no pairing job was running.
        pairingState.value = PairingState.Idle
    }

    fun cancelJobs() {
        // This cancels the scope's running jobs; the scope stays usable for later launches.
        ioScope.coroutineContext.cancelChildren()
        pairingJob = null
        refreshJob = null
    }

    fun refreshPendingSnapshot() {
        // Drops every device binding of the current account and space, and gets back the devices
        // that were removed.
        val removed = deviceMatcher.removeAndListDevices(getCurrentAccountId(), sessionStateFlow.value.spaceId)
        if (activeNotice?.snapshotValue()?.identity == sessionStateFlow.value.spaceId) {
            activeNotice = null
        }
        // If the PC target was among them and the PC link is selected, the socket is reopened and
        // a connection ensured.
        if (pcManager.getTargetDeviceId() in removed && currentLinkType == RcLinkType.PC) {
            pcManager.reconnectWs()
            ensureWsConnected()
        }
    }

    /**
     * Starts the VPS switch toward activeBinding when the binding matches the session and selected
     * link, no app switch runs, the VPS is connected and the sandbox is ACTIVE. It returns the new
     * task, the existing one, or null.
     */
    fun resumePendingVpsSwitch(): Deferred<Result<RemoteSpaceSnapshot>>? {
        val binding = activeBinding ?: return null
        if (binding.matchesSession(sessionStateFlow.value) && binding.matchesLink(currentLinkType) &&
            !sessionStateFlow.value.isSwitching &&
            vpsManager.getConnectionState().value is WsConnectionState.Connected &&
            sandboxStatus.value == VpsSandboxStatus.ACTIVE
        ) {
            val linkType = RcLinkType.VPS
            val context = buildConnectionContext(linkType) ?: return null
            // When the binding refuses the current connection context, the running task, if any,
            // is returned unchanged.
            if (!binding.accepts(context)) return pendingSnapshot
            val telemetry = startSpaceSwitch(
                linkType,
                true,
                if (binding.isRemoteChange) "remote_change" else "user_select"
            )
            val previous = pendingSnapshot
            // The new task first joins the previous one, so switches run one after another and
            // never overlap.
            val task = backgroundScope.async {
                previous?.join()
                runCatching { vpsManager.switchSpace(binding.spaceId, binding.forceSwitch).getOrThrow() }
                    .also { telemetry.finish(binding, it.getOrNull()?.identity) }
            }
            pendingSnapshot = task
            // Whether the switch succeeded, failed or was cancelled, the VPS link state is
            // recomputed afterwards.
            task.invokeOnCompletion { handlePendingSwitchCompletion(it) }
            return task
        }
        WorkspaceRuntimeTracker.recordSyncDecision("vps", "wait", "not_ready")
        return null
    }

    /**
     * Restores the bypass-sandbox flag from the account key's preference and returns true only
     * when a value was stored.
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
     * Only lowers a count; a missing agent or a count at or below loadedCount stays. Example: 40
     * becomes 25 for loadedCount 25, while 10 stays 10.
     */
    fun trimAgentLoadedCount(agentId: String, loadedCount: Int) {
        val counts = agentConversationCounts.value
        val current = counts[agentId] ?: return
        if (current > loadedCount) agentConversationCounts.value = counts + (agentId to loadedCount)
    }

    fun trimDateLoadedCount(dateKey: String, loadedCount: Int) {
        val counts = dateConversationCounts.value
        val current = counts[dateKey] ?: return
        if (current > loadedCount) dateConversationCounts.value = counts + (dateKey to loadedCount)
    }

    /**
     * Pauses the guards, disconnects both links and resets the token store; reconnectAll undoes
     * these steps.
     */
    fun disconnectAll() {
        RuntimeGuards.pause()
        pcManager.disconnectVps()
        vpsManager.disconnectVps()
        tokenStore.reset()
        RemoteEventReporter.resetConnectionProbe()
    }

    fun reconnectAll(): Boolean {
        RuntimeGuards.resume()
        // Guards resume even when no token can be restored; in that case nothing reconnects and
        // false is returned.
        val restored = tokenStore.restore() != null
        if (!restored) return false
        RemoteEventReporter.resumeConnectionProbe()
        pcManager.reconnectWs()
        vpsManager.reconnectWs()
        ensureWsConnected()
        vpsManager.connectVps("reconnect_all")
        // Conversations still waiting for a server id ("pending-" prefix) are not refreshed.
        ConversationRepository.currentConversationId
            ?.takeIf { it.isNotBlank() && !it.startsWith("pending-") }
            ?.let { ConversationRepository.syncRunningSessions(it) }
        return true
    }

    fun trimPathLoadedCount(pathKey: String, loadedCount: Int) {
        val counts = _pathConversationCounts.value
        val current = counts[pathKey] ?: return
        if (current > loadedCount) {
            _pathConversationCounts.value = counts + (pathKey to loadedCount)
        }
    }

    fun updateForegroundDevice(authoritativeDevice: RcPcDevice?) {
        // The authoritative device wins; without one the current device is copied marked offline,
        // with its paired flag kept. Both null leaves no device.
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
        // The PC session closes and pairing returns to Idle whatever device is left.
        pcManager.closeSession()
        pairingState.value = PairingState.Idle
        logState("foreground_pc_unavailable", fallback?.deviceId)
    }

    /**
     * Key that ties a result to account, space, space epoch and device. It is null unless the
     * session is the current, resolved, non-anonymous account and the PC link is connected.
     */
    fun buildLinkKey(deviceId: String): String? {
        val accountId = getCurrentAccountId() ?: return null
        val session = AppSpaceManager.state.value
        if (session.accountId != accountId || session.isAnonymous || !session.isResolved ||
            !isLinkConnected(RcLinkType.PC)
        ) return null
        return "$accountId|${session.spaceId.stableKey}|${session.spaceEpoch}|$deviceId"
    }



    /**
     * logout clears it.
     */
    @Volatile private var pendingBinding: PendingSwitch? = null
    /**
     * Identity key of the last workspace-ready event sent, so emitWorkspaceReadyIfChanged sends
     * each key once.
     */
    private var lastSyncKey: String? = null
    /**
     * The link the user selected; it starts as PC and updateSelectedLinkType changes it.
     */
    @Volatile var currentLinkType: RcLinkType = RcLinkType.PC

    /**
     * The PC device currently selected for connecting, null when none is.
     */
    val pcDeviceState = MutableStateFlow<RcPcDevice?>(null)
    val agentFlows: Map<RcLinkType, MutableStateFlow<List<AgentVO>>> =
        RcLinkType.values().associateWith { MutableStateFlow<List<AgentVO>>(emptyList()) }
    val agentResultsByLink: Map<RcLinkType, MutableStateFlow<AgentCatalogState>> =
        RcLinkType.values().associateWith { MutableStateFlow(AgentCatalogState()) }
    /**
     * appendConversations and hasCache drop conversations of the agent ids in this set.
     */
    val agentIdSetState = MutableStateFlow<Set<String>>(emptySet())
    val badgeCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    /**
     * Starts as the ModelVO.ALL placeholder; the restore paths compare with === to tell the
     * placeholder from a loaded list.
     */
    val models = MutableStateFlow<List<ModelVO>>(ModelVO.ALL)
    val modelsByLink: Map<RcLinkType, MutableStateFlow<List<ModelVO>>> =
        RcLinkType.values().associateWith { MutableStateFlow<List<ModelVO>>(ModelVO.ALL) }
    val bypassSandboxState = MutableStateFlow(false)
    val bypassSandboxFlow: StateFlow<Boolean> = bypassSandboxState.asStateFlow()
    /**
     * Skills per agent id per link, each with the time they were fetched.
     */
    val itemStatesByLink: Map<RcLinkType, MutableStateFlow<Map<String, GroupState>>> =
        RcLinkType.values().associateWith { MutableStateFlow<Map<String, GroupState>>(emptyMap()) }
    /**
     * Plugin list per link with its fetch time.
     */
    val detailsByLink: Map<RcLinkType, MutableStateFlow<DetailState?>> =
        RcLinkType.values().associateWith { MutableStateFlow<DetailState?>(null) }
    /**
     * isAgentKnown reads it and resetState clears it.
     */
    val knownAgentIds = mutableSetOf<String>()

    const val PREFIX_CONV_LIST_RAW = "conversation_list_raw_"
    const val PREFIX_BYPASS_SANDBOX = "bypass_sandbox_"
    const val PREFIX_DATE_CONVS = "date_convs_"
    const val conversationPageSize = 20
    const val DEFAULT_LIMIT = 10
    const val DEFAULT_DELAY_MS = 5000L

    fun getLinkTypeKey(): String {
        return if (currentLinkType == RcLinkType.PC) "pc" else "vps"
    }

    internal fun shouldConnectDevice(
        device: RcPcDevice,
        trigger: String,
        emitMismatchEvent: Boolean = true,
        userInitiatedPcConnection: Boolean,
    ): Boolean {
        // A null package region becomes "" and the mismatch decision is tracked; emitting depends
        // on the caller.
        return checkPcRegionAllowed(
            deviceId = device.deviceId,
            pcRegion = device.packageRegion.orEmpty(),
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

    /**
     * Clears space telemetry, the active space, bindings and every link's checks, then notifies
     * the delegate and resets all connection state; the account id is cleared last.
     */
    fun logout() {
        SpaceTelemetry.reset()
        AppSpaceManager.clearActiveSpace()
        pendingBinding = null
        synchronized(linkSessions) { linkSessions.clear() }
        activeNotice = null
        deviceMatcher.clear()
        linkJobs.values.forEach { it.cancel() }
        linkJobs.clear()
        linkStates.clear()
        activeLinks.clear()
        initialized = false
        RemoteEventReporter.resetConnectionProbe()
        featureRefreshDelegate?.onLogout()
        resetAllState("logout")
        currentAccountId = null
    }

    // Reads general.bypassSandbox, nested under "data" when present; accepts booleans, numbers and yes/no-style strings.
    private fun parseBypassSandbox(raw: String?): Boolean? {
        // Example: {"general":{"bypassSandbox":2}} gives true,
        // {"data":{"general":{"bypassSandbox":"maybe"}}} gives null, and any parse error gives
        // null.
        try {
            val root = JSON.parseObject(raw) ?: return null
            val general = (root.getJSONObject("data") ?: root).getJSONObject("general") ?: return null
            if (!general.containsKey("bypassSandbox")) return null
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
            return null
        }
    }

    /**
     * Selects a PC from the device list and, depending on its state, connects it, pairs it or only
     * refreshes its data.
     */
    internal fun selectDevice(
        deviceId: Long,
        userInitiatedPcConnection: Boolean,
    ) {
        if (!isReady("selectDevice")) return
        logState("select_device_start", deviceId)
        if (userInitiatedPcConnection) {
            beginUserInitiatedReconnect(RcLinkType.PC, deviceId.toString())
        }
        // A device bound to another space of this account is not selected, and nothing is shown.
        if (isDeviceBound(deviceId.toString())) return
        val device = pcDevices.value.firstOrNull { it.deviceId == deviceId }
        if (device == null) {
            logState("select_device_not_found", deviceId)
            return
        }
        // A region refusal stops selection before any state changes.
        if (!shouldConnectDevice(
                device = device,
                trigger = "select_device",
                userInitiatedPcConnection = userInitiatedPcConnection,
            )
        ) {
            return
        }

        val previousDeviceId = pcDeviceState.value?.deviceId
        pcDeviceState.value = device
        pcManager.applyDeviceVersion(device)
        saveSelectedDevice(device)
        // Re-selecting the same device keeps its data and reconnects only for a user action on an
        // online device.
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
        // A different device clears all PC-side home data, so agents, models, skills and plugins
        // of the previous device never show for the new one.
        agents.value = emptyList()
        agentFlows.getValue(RcLinkType.PC).value = emptyList()
        agentResultsByLink.getValue(RcLinkType.PC).value = AgentCatalogState()
        agentIdSetState.value = emptySet()
        models.value = ModelVO.ALL
        modelsByLink.getValue(RcLinkType.PC).value = ModelVO.ALL
        itemStatesByLink.getValue(RcLinkType.PC).value = emptyMap()
        detailsByLink.getValue(RcLinkType.PC).value = null
        logState(
            action = "select_device_changed",
            deviceId = deviceId,
            extra = "previous=$previousDeviceId selectedOnline=${device.online} selectedPaired=${device.paired}",
        )
        pcManager.updateTargetDeviceId(deviceIdValue)
        // Online and paired: the old session closes, pairing becomes Paired, the connection opens,
        // and the cached list is restored while fresh data loads.
        if (device.online && device.paired) {
            pcManager.closeSession()
            pairingState.value = PairingState.Paired
            pcManager.connectPc(
                targetDeviceId = deviceId,
                targetDeviceUtdid = device.utdid,
                trigger = "select_device",
                initialConnectionToken = null,
                pcVersion = device.pcVersion,
            )
            hasCache(deviceIdValue)
            reloadAgents()
            syncDeviceState()
            refreshModels()
            refreshConversationCounts()
            refreshDeviceSettings()
            return
        }
        // Online but unpaired: requestPcConnect lets the pairing flow ask for authorisation.
        if (device.online) {
            requestPcConnect(deviceId = deviceId)
            return
        }
        // Offline: only data reloads run, and no connection is attempted.
        reloadAgents()
        syncDeviceState()
        refreshModels()
        refreshConversationCounts()
    }

    private fun saveConversationListRaw(cacheKey: String?, raw: String) {
        // Null or blank keys and blank payloads are never written.
        if (cacheKey == null || cacheKey.isBlank() || raw.isBlank()) return
        val key = agentsRawKey(cacheKey) ?: return
        preferences?.edit()?.putString(key, raw)?.apply()
    }

    /**
     * Clears every link's home data while keeping connections, devices and pairing; the delegate
     * hears about the current account first.
     */
    fun resetState() {
        val accountId = getCurrentAccountId()
        if (accountId != null) {
            featureRefreshDelegate?.onAccountChanged(accountId)
        }
        pcManager.setPendingAgentId(null)
        vpsManager.setPendingAgentId(null)
        agents.value = emptyList()
        agentFlows.values.forEach { it.value = emptyList() }
        agentResultsByLink.values.forEach { it.value = AgentCatalogState() }
        conversations.value = emptyList()
        agentConversationCounts.value = emptyMap()
        badgeCounts.value = emptyMap()
        dateConversationCounts.value = emptyMap()
        modelsByLink.values.forEach { it.value = ModelVO.ALL }
        itemStatesByLink.values.forEach { it.value = emptyMap() }
        detailsByLink.values.forEach { it.value = null }
        pendingKeys.clear()
        knownAgentIds.clear()
    }

    /**
     * pairedForGuide is saved as the paired flag, so only onDeviceUnpaired (passing true) makes
     * hasPairedDevice true later.
     */
    private fun saveSelectedDevice(device: RcPcDevice?, pairedForGuide: Boolean = false) {
        if (device == null) return
        val aliId = getCurrentAccountId() ?: return
        val editor = preferences?.edit() ?: return
        editor.putLong(lastDeviceIdKey(aliId), device.deviceId)
        editor.putString(lastDeviceNameKey(aliId), device.deviceName)
        editor.putBoolean(lastDevicePairedKey(aliId), pairedForGuide)
        editor.putString(lastDevicePackageRegionKey(aliId), device.packageRegion)
        editor.apply()
        cachedPcDevice.value = CachedPcDevice(device.deviceId, device.deviceName.orEmpty(), device.packageRegion.orEmpty())
    }

    private fun saveBypassSandbox(value: Boolean) {
        val aliId = getCurrentAccountKey() ?: return
        preferences?.edit()?.putBoolean(bypassSandboxKey(aliId), value)?.apply()
    }

    /**
     * Applies the flag locally and saves it before asking the PC, then undoes it on failure only
     * if the target device did not change.
     */
    suspend fun setBypassSandbox(value: Boolean): Result<Boolean> {
        if (!isReady("setBypassSandbox")) {
            return Result.failure(IllegalStateException("Runtime not initialized"))
        }
        val deviceId = pcManager.getTargetDeviceId()
        if (deviceId.isNullOrBlank()) {
            return Result.failure(IllegalStateException("No target device"))
        }
        val previous = bypassSandboxState.value
        // An unchanged value succeeds without contacting the PC.
        if (previous == value) {
            return Result.success(value)
        }
        bypassSandboxState.value = value
        saveBypassSandbox(value)
        val payload = mapOf("general" to mapOf("bypassSandbox" to value))
        val result = try {
            pcManager.updateDeviceSettings(payload)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        if (result.isSuccess) {
            return Result.success(value)
        }
        val error = result.exceptionOrNull() ?: IllegalStateException("update failed")
        // Example: switching to true fails while the same device is the target, so the flag and
        // preference go back to false; after a device change the local value stays.
        if (deviceId == pcManager.getTargetDeviceId()) {
            bypassSandboxState.value = previous
            saveBypassSandbox(previous)
        }
        return Result.failure(error)
    }

    /**
     * "" before initialize, since there is no application to resolve the resource.
     */
    fun getLocalizedString(@StringRes resId: Int): String {
        val resolved = application?.getString(resId)
        return if (resolved != null) resolved else ""
    }




    val pcReady = MutableStateFlow(false)


    /**
     * Created by selectAppSpaceWork for one user space switch. reconcilePcSpace offers mismatching
     * PC snapshots to it, and the switch clears it in its finally block.
     */
    private var cachedSessionState: SpaceSnapshotCache? = null
    private val connectionFlags = MutableStateFlow(ConnectionFlags())
    private lateinit var trackedKeys: Set<String>
    private var connectJob: Job? = null

    // Drops every connection, cached device and per-link state back to its initial value.
    private fun resetAllState(reason: String) {
        connectionEnabled.value = false
        synchronized(linkDeviceIds) {
            linkDeviceIds.clear()
        }
        pairingJob?.cancel()
        pairingJob = null
        cachedSessionState = null
        PreparedSessionStore.current = null
        logState(reason)
        // Jobs are cancelled before the sessions close, then both managers are reset and lose
        // their targets and session callbacks.
        cancelJobs()
        pcManager.closeSession()
        vpsManager.closeSession()
        pcManager.forceReset()
        vpsManager.forceReset()
        pcManager.updateTargetDeviceId(null)
        vpsManager.updateTargetDeviceId(null)
        pcManager.setSessionCallback(null)
        vpsManager.setSessionCallback(null)
        pcDeviceState.value = null
        cachedPcDevice.value = null
        pcDevices.value = emptyList()
        _sandboxStatus.value = null
        pairingState.value = PairingState.Idle
        agents.value = emptyList()
        for (flow in agentFlows.values) {
            flow.value = emptyList()
        }
        for (flow in agentResultsByLink.values) {
            flow.value = AgentCatalogState()
        }
        conversations.value = emptyList()
        agentConversationCounts.value = emptyMap()
        badgeCounts.value = emptyMap()
        dateConversationCounts.value = emptyMap()
        _bootstrapState.value = AgentsPaging()
        connectionFlags.value = ConnectionFlags()
        models.value = ModelVO.ALL
        for (flow in modelsByLink.values) {
            flow.value = ModelVO.ALL
        }
        for (flow in itemStatesByLink.values) {
            flow.value = emptyMap()
        }
        for (flow in detailsByLink.values) {
            flow.value = null
        }
        bypassSandboxState.value = false
        // Region tracking starts over, so an earlier mismatch does not suppress events for the
        // next account.
        regionChecker.clear()
    }

    fun observeSandboxStatus(): StateFlow<VpsSandboxStatus?> = sandboxStatus

    @JvmName("installLinkTypeListener")
    fun setLinkTypeListener(listener: ((RcLinkType) -> Unit)?) {
        this.linkTypeListener = listener
    }

    fun releaseToken(token: WorkLifecycleToken) {
        tokenStore.release(token)
    }

    @JvmName("vpsTransportOf")
    internal fun getVpsTransport(): RemoteControlTransport = vpsTransport

    /**
     * Picks the selected PC from a device list. No online device clears the selection; the current
     * device still online is refreshed; a single online device is chosen; otherwise the last
     * paired device if online.
     */
    private fun updateOnlineDevices(devices: List<RcPcDevice>) {
        val onlineDevices = devices.filter { it.online }
        if (onlineDevices.isEmpty()) {
            pcDeviceState.value = null
            return
        }
        val current = pcDeviceState.value
        if (current != null) {
            val matched = onlineDevices.find { it.deviceId == current.deviceId }
            if (matched != null) {
                pcDeviceState.value = matched
                return
            }
        }
        // Example: two online devices, neither selected, and the saved id matches one of them, so
        // that one is chosen; without a match the selection stays null.
        if (onlineDevices.size == 1) {
            pcDeviceState.value = onlineDevices.first()
            return
        }
        val pairedDeviceId = lastPairedDeviceId()
        if (pairedDeviceId > 0) {
            val paired = onlineDevices.firstOrNull { it.deviceId == pairedDeviceId }
            if (paired != null) {
                pcDeviceState.value = paired
            }
        }
    }

    fun setPcReady(ready: Boolean) {
        pcReady.value = ready
        // The tracker entry is updated together with the flag.
        WorkspaceRuntimeTracker.updateReady("pc", ready)
    }

    fun connectToDevice(
        deviceId: Long,
        allowPairing: Boolean,
        bootstrapPcFeatures: Boolean,
        userInitiatedPcConnection: Boolean
    ): Job {
        logState("connect_to_device_requested", deviceId)
        val linkType = RcLinkType.PC

        if (userInitiatedPcConnection) {
            beginUserInitiatedReconnect(linkType, deviceId.toString())
        }

        // Cancelling the previous connect job leaves only the latest request running.
        connectJob?.cancel()
        return ioScope.launch {
            runConnectToDevice(deviceId, userInitiatedPcConnection, allowPairing, bootstrapPcFeatures)
        }.also { job ->
            connectJob = job
        }
    }

    // Resets the PC session unless it is already idle with no target and the same pairing message.
    private fun checkPairingState(trigger: String, checkId: String) {
        // Shows the region text in a Failed state; the session is reset unless it is already idle,
        // has no target and shows the same text.
        val device = pcDeviceState.value
        val mismatchMessage = regionMismatchMessage(device?.packageRegion)
        val hasTarget = !pcManager.getTargetDeviceId().isNullOrBlank()
        val shouldReset = hasTarget ||
            pcManager.getConnectionState().value !is WsConnectionState.Disconnected ||
            pairingState.value != PairingState.Failed(mismatchMessage)
        if (shouldReset) {
            pcManager.closeSession()
            pcManager.updateTargetDeviceId(null)
            pairingState.value = PairingState.Failed(mismatchMessage)
            return
        }
    }

    fun toUserMessage(error: Throwable): String {
        // The upgrade code gets a dedicated text; other errors use their own message or "".
        return when ((error as? RemoteCommandException)?.errorCode) {
            "CLIENT_UPGRADE_REQUIRED" -> {
                getLocalizedString(R.string.work_plugin_enable_on_pc_toast)
            }
            else -> error.message.orEmpty()
        }
    }

    fun showToast(@StringRes resId: Int) {
        val app = application ?: return
        val context: Context = app.applicationContext ?: return
        // Posting lets IO coroutines show toasts; nothing happens before initialize.
        mainHandler.post { showToast(context, resId) }
    }

    /**
     * Marks the PC offline but still paired, saves it, replaces it in the device list and restores
     * cached home data so the screen keeps content.
     */
    private fun onDeviceOffline() {
        logState("device_offline_received")
        showToast(R.string.work_device_offline_notify_toast)
        cancelJobs()

        val targetDeviceId = pcManager.getTargetDeviceId()
        val targetId = targetDeviceId?.toLongOrNull()
        // Device is found from the selection, else the list entry of the target id, else a paired
        // device built from the cached snapshot.
        val matchedDevice = pcDeviceState.value
            ?: pcDevices.value.firstOrNull { targetId != null && it.deviceId == targetId }
            ?: cachedPcDevice.value?.let { cached ->
                RcPcDevice().apply {
                    deviceId = cached.snapshotDeviceId
                    deviceName = cached.snapshotDeviceName
                    paired = true
                    packageRegion = cached.snapshotPackageRegion
                }
            }
        val updatedDevice = matchedDevice?.let(::copyAsOfflinePaired)
        if (updatedDevice != null) {
            saveSelectedDevice(updatedDevice)
            pcDevices.value = pcDevices.value.map { device ->
                if (device.deviceId == updatedDevice.deviceId) updatedDevice else device
            }
        }
        pcDeviceState.value = updatedDevice

        pairingState.value = PairingState.Idle
        restoreHomeListCacheIfMissing(updatedDevice?.deviceId?.toString())
        logState("device_offline_state_applied", updatedDevice?.deviceId)
    }

    fun observeLinkSnapshot(linkType: RcLinkType): StateFlow<DetailState?> {
        return detailsByLink.getValue(linkType).asStateFlow()
    }

    private fun connectionRefusedMessage(retryAfterSeconds: Long): String {
        // A positive retry wait formats it into the message, falling back to the plain text when
        // there is no application.
        return if (retryAfterSeconds > 0) {
            application?.getString(R.string.work_error_connection_refused_retry, retryAfterSeconds)
                ?: getLocalizedString(R.string.work_error_connection_refused)
        } else {
            getLocalizedString(R.string.work_error_connection_refused)
        }
    }

    /**
     * Like the offline path, but the device keeps its online flag, is marked unpaired, and is
     * saved with the paired-for-guide flag set.
     */
    private fun onDeviceUnpaired() {
        logState("device_unpaired_received")
        showToast(R.string.work_device_unpaired_notify_toast)
        cancelJobs()
        val targetDeviceId = pcManager.getTargetDeviceId()
        val targetId = targetDeviceId?.toLongOrNull()
        val matchedDevice = pcDeviceState.value
            ?: pcDevices.value.firstOrNull { targetId != null && it.deviceId == targetId }
            ?: cachedPcDevice.value?.let { cached ->
                RcPcDevice().apply {
                    deviceId = cached.snapshotDeviceId
                    deviceName = cached.snapshotDeviceName
                    packageRegion = cached.snapshotPackageRegion
                }
            }
        val updatedDevice = matchedDevice?.let(::copyDeviceUnpaired)
        if (updatedDevice != null) {
            saveSelectedDevice(updatedDevice, true)
            pcDevices.value = pcDevices.value.map { device ->
                if (device.deviceId == updatedDevice.deviceId) updatedDevice else device
            }
        }
        pcDeviceState.value = updatedDevice

        pairingState.value = PairingState.Idle
        restoreHomeListCacheIfMissing(updatedDevice?.deviceId?.toString())
        logState("device_unpaired_state_applied", updatedDevice?.deviceId)
    }

    // Polls every 5 s for up to 60 s until a token arrives or a terminal error is reported.
    private suspend fun pollForConnectionToken(deviceId: Long): ConnectionTokenPollResult {
        // The first request goes out after a 5 s delay, so about 12 attempts fit in the 60 s
        // window; slow requests lower that number.
        val start = System.currentTimeMillis()
        logState("poll_connection_token_start", deviceId)
        var attempt = 0
        while (System.currentTimeMillis() - start < 60_000L) {
            delay(5_000L)
            attempt++
            val result = pcManager.getConnectionToken(deviceId)
            if (result.isSuccess) {
                val elapsed = System.currentTimeMillis() - start
                logState("poll_connection_token_success", deviceId, "attempt=$attempt elapsedMs=$elapsed")
                val token: RcConnectionToken = result.getOrThrow()
                return ConnectionTokenPollResult.Success(token)
            }
            val commandError = result.exceptionOrNull() as? RemoteCommandException
            val errorCode = commandError?.errorCode.orEmpty()
            val retryAfter = commandError?.retryAfterSeconds ?: 0L
            logState(
                "poll_connection_token_waiting",
                deviceId,
                "attempt=$attempt errorCode=$errorCode retryAfter=$retryAfter message=${result.exceptionOrNull()?.message.orEmpty()}"
            )
            // An error code that NetworkErrorCodes.isRetryable accepts ends polling at once with
            // that error.
            if (NetworkErrorCodes.isRetryable(commandError?.errorCode)) {
                val elapsed = System.currentTimeMillis() - start
                logState("poll_connection_token_terminal", deviceId, "attempt=$attempt elapsedMs=$elapsed errorCode=$errorCode")
                return ConnectionTokenPollResult.Failed(commandError)
            }
        }
        val elapsed = System.currentTimeMillis() - start
        logState("poll_connection_token_timeout", deviceId, "elapsedMs=$elapsed")
        // Timing out yields a Failed with no reason, which runConnectToDevice turns into the
        // auth-timeout text.
        return ConnectionTokenPollResult.Failed(null)
    }

    fun observeItemStates(linkType: RcLinkType): StateFlow<Map<String, GroupState>> {
        return itemStatesByLink.getValue(linkType).asStateFlow()
    }

    fun clearNotice(notice: ActiveNotice) {
        // Equality comparison, so a newer notice that replaced this one stays.
        if (activeNotice == notice) {
            activeNotice = null
        }
    }

    /** Coordinates account identity, Space switching, and paired device state. */

    @Volatile private var lastAccountId: String? = null
    /**
     * refreshAccountState clears this and spaceBinding whenever the account changes.
     */
    @Volatile private var activeSwitch: PendingSwitch? = null
    private var spaceStateObserver: SpaceStateObserver? = null
    @Volatile private var spaceBinding: SpaceBinding? = null

    private const val BYPASS_SANDBOX_PREFIX = "bypass_sandbox_"
    private const val DATE_CONVS_PREFIX = "date_convs_"
    private const val DEFAULT_PAGE_SIZE = 20
    private const val SHORT_DELAY_MS = 5_000L
    private const val CONNECTION_STABLE_DELAY_MS = 60_000L





    /**
     * Cleared by refreshAccountState when the account changes.
     */
    private val ACTIVE_NOTICE = ActiveNotice()
    private val bootstrapFlows: Map<RcLinkType, MutableStateFlow<List<AgentVO>>> =
        RcLinkType.values().associateWith { MutableStateFlow<List<AgentVO>>(emptyList()) }
    private val catalogStatesByLink: Map<RcLinkType, MutableStateFlow<AgentCatalogState?>> =
        RcLinkType.values().associateWith { MutableStateFlow<AgentCatalogState?>(null) }
    /**
     * Ids AgentFilter.getFilteredAgentIds chose from the PC catalog; conversations of these agents
     * are dropped and ungrouped counts exclude them.
     */
    private val pcAgentIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Counts for group null, filled by refreshConversationCounts and refreshSession.
     */
    private val conversationCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val conversationCountsFlow: StateFlow<Map<String, Int>> = conversationCounts

    /**
     * Runs each effect the kick policy lists, in its order: cancelling pairing and/or returning it
     * to Idle.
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

    fun updateAgents(linkType: RcLinkType, agents: List<AgentVO>, source: String, diagnostic: WorkspaceRuntimeTracker.SnapshotTrace?, isAuthoritativeComplete: Boolean) {
        // The filtered list is published and traced, while the catalog state keeps both the
        // filtered and the original list.
        val list = AgentFilter.filterOutExcludedAgents(agents)
        diagnostic?.recordStage("accepted", mapOf("source" to source, "beforeFilterCount" to agents.size.toString(), "itemCount" to list.size.toString()))
        WorkspaceRuntimeTracker.publishCatalog(linkType.name.lowercase(), list.map { it.id }, source, diagnostic)
        agentFlows.getValue(linkType).value = list
        agentResultsByLink.getValue(linkType).value = AgentCatalogState(list, source, isAuthoritativeComplete, agents)
        // Only the PC link feeds the single-link agents flow and the filtered id set.
        if (linkType == RcLinkType.PC) { this.agents.value = list; pcAgentIds.value = AgentFilter.getFilteredAgentIds(agents) }
    }

    /**
     * Builds the context a space check is tied to. It is null without an account, with a session
     * of another account, or without a target device; the connection key is included only for the
     * VPS.
     */
    internal fun buildConnectionContext(link: RcLinkType): SpaceVerificationContext? {
        val s = if (link == RcLinkType.PC) pcManager else vpsManager
        val spaceId = getCurrentAccountId() ?: return null
        val state = sessionStateFlow.value
        if (state.accountId != spaceId) return null
        val ep2 = s.getTargetDeviceId() ?: return null
        return SpaceVerificationContext(spaceId, ep2, state.sequence, s.getConnectionEpoch(), s.takeIf { link == RcLinkType.VPS }?.getConnectionKey())
    }

    /**
     * Yields conversation_list_raw_ followed by the account, space and device key, or null unless
     * the session belongs to the current, resolved, non-anonymous account. No live PC link is needed.
     */
    private fun agentsRawKey(cacheKey: String): String? {
        val accountId = getCurrentAccountId() ?: return null
        val session = AppSpaceManager.state.value
        if (session.accountId != accountId || session.isAnonymous || !session.isResolved) return null
        // Example: account "a", space epoch 4 and device "123" give
        // "conversation_list_raw_a|<stableKey>|4|123".
        return "conversation_list_raw_$accountId|${session.spaceId.stableKey}|${session.spaceEpoch}|$cacheKey"
    }

    private fun hasPairedDevice(): Boolean {
        if (!initialized) return false
        val accountId = getCurrentAccountId() ?: return false
        // Needs both a saved device id and the saved paired flag.
        if (lastPairedDeviceId() > 0L && preferences?.getBoolean(lastDevicePairedKey(accountId), false) == true) return true
        return false
    }

    private fun syncConnectedDeviceState(devices: List<RcPcDevice>) {
        // Updates deviceState, not pcDeviceState, and only when the list still has that device.
        val current = deviceState.value ?: return
        val device = devices.firstOrNull { it.deviceId == current.deviceId } ?: return
        deviceState.value = device
        pcManager.applyDeviceVersion(device)
    }

    fun findAccountToken(accountId: String): WorkLifecycleToken? = tokenStore.active()?.takeIf { it.accountIdOrNull == accountId }

    /**
     * True only when the account is signed in and activeBinding targets the space AppSpaceManager
     * holds.
     */
    fun isActiveAccount(accountId: String?): Boolean =
        accountId != null && accountId == getCurrentAccountId() && getCurrentAppSpaceId() == AppSpaceManager.state.value.spaceId

    fun updateModels(linkType: RcLinkType, models: List<ModelVO>) {
        // An empty list becomes the ModelVO.ALL placeholder, so the flows never hold an empty
        // list.
        val list = models.ifEmpty { ModelVO.ALL }
        modelsByLink.getValue(linkType).value = list
        if (linkType == RcLinkType.PC) {
            this.models.value = list
        }
    }

    /**
     * A real change from a known previous account resets all state first. A non-blank account then
     * restores its saved space, and any change clears the per-account space bookkeeping.
     */
    private fun refreshAccountState() {
        val accountId = getCurrentAccountId()
        val previous = lastAccountId
        if (previous != null && previous != accountId) {
            RemoteEventReporter.clear()
            featureRefreshDelegate?.onAccountChanged(previous)
            resetAllState("account_changed")
        }
        lastAccountId = accountId
        accountId?.takeIf { it.isNotBlank() }?.let { AppSpaceManager.restoreSavedSpace(it) }
        if (previous != accountId) {
            ACTIVE_NOTICE.clear()
            spaceBinding = null
            activeSwitch = null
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
        VpsSessionService.sessionContextProvider = { currentVpsLaunchContext() }
        pcManager = RemoteControlManager(RcLinkType.PC)
        // The PC's prepare callback recomputes the VPS link and stops the PC space sync.
        pcManager.setVpsPrepareCallback { handleReady(); handleStop() }
        pcManager.setVpsReadyCallback { onPcReady() }
        pcManager.onSessionClosed = { onLinkStateChanged(RcLinkType.PC) }
        pcManager.setSnapshotListener { snapshot -> onPrimarySnapshot(snapshot) }
        transport = RemoteControlTransport(pcManager)
        vpsManager = RemoteControlManager(RcLinkType.VPS)
        vpsManager.setSnapshotListener { snapshot -> onSecondarySnapshot(snapshot) }
        // A closed VPS session recomputes its link and immediately prepares a new one.
        vpsManager.onSessionClosed = { handleVpsPrepare() }
        vpsManager.onSandboxStatus = { status -> status?.let(::onSandboxStatusChanged) }
        vpsTransport = RemoteControlTransport(vpsManager)
        // The conversation store reads and sends through the link of each conversation.
        ConversationRepository.init(app, transport)
        ConversationRepository.setTransportResolver { cid -> ConversationStateStore.getLinkType(cid)?.let(::getTransport) }
        preferences = app.getSharedPreferences("accio_work_runtime", 0)
        lastAccountId = getCurrentAccountId()
        listOf(RcLinkType.PC to pcManager, RcLinkType.VPS to vpsManager).forEach { (linkType, session) ->
            backgroundScope.launch { observeConnectionState(session, linkType) }
        }
        AppSpaceCache.init(app)
        backgroundScope.launch { restoreConversationList() }
        // A saved PC whose region is allowed becomes the target, with its cached list and counts;
        // restorePairedState runs for any saved device.
        lastPairedDeviceId().takeIf { it > 0L }?.let { deviceId ->
            loadHomeSnapshot(deviceId)?.let { cache ->
                if (checkPcRegionAllowed(cache.snapshotDeviceId, cache.snapshotPackageRegion, "init_cache_restore", false, false, false)) {
                    val deviceKey = deviceId.toString()
                    pcManager.updateTargetDeviceId(deviceKey)
                    hasCache(deviceKey)
                    refreshConversationCounts()
                }
            }
            restorePairedState()
        }
        initialized = true
        backgroundScope.launch { refreshAfterInit() }
        MemberInterface.setTeamIdProvider { currentTeamId }
    }

    fun updateDevices(devices: List<RcPcDevice>) {
        // The paired flags are corrected before the list is published.
        this.pcDevices.value = normalizePairedFlags(devices)
    }

    /**
     * Opens a space-alignment telemetry attempt, or null when there is no connection context; a
     * VPS attempt on a prepared session is marked with the prepare path.
     */
    private fun createSpaceSwitchLog(link: RcLinkType, restart: Boolean, trigger: String, observation: String): SpaceTelemetry.SpaceTelemetryTracker? {
        val context = buildConnectionContext(link) ?: return null
        val accountKey = "$context|$activeLinkType"
        val span = SpaceTelemetry.beginAttempt(if (link == RcLinkType.PC) "pc" else "vps", accountKey, SpaceTelemetry.spaceKind(sessionStateFlow.value.spaceId.teamId), getLinkTypeKey(), trigger, restart, observation)
        if (link == RcLinkType.VPS && PreparedSessionStore.matches(getCurrentAccountId(), sessionStateFlow.value.spaceId, vpsManager.getConnectionKey())) {
            span.fields.put("prepareTargetSent", "true")
            if (span.fields.get("spaceSwitchSent") != "true") {
                span.fields.put("path", "prepare_target")
            }
        }
        return span
    }

    /** Opens the space alignment attempt of [runtime] for the space key the remote side reports, started by [cause]. */
    private fun startSpaceTrace(runtime: RcLinkType, spaceKey: String = "", cause: String = "remote_observation") =
        createSpaceSwitchLog(runtime, false, cause, spaceKey)

    /**
     * Both links share the app's current workspace.
     */
    fun getSpaceForLink(linkType: RcLinkType): AccioWorkSpaceVO? =
        currentWorkspace

    fun updatePlugins(linkType: RcLinkType, plugins: List<ComposePluginItem>) {
        val state = DetailState(plugins, System.currentTimeMillis())
        detailsByLink.getValue(linkType).value = state
    }

    private fun getCurrentAccountId(): String? =
        SessionHolder.current().getAccountId()?.takeIf(String::isNotBlank)

    fun updateSkills(linkType: RcLinkType, agentId: String, skills: List<Skill>) {
        // Skills for a blank agent id are ignored.
        if (agentId.isBlank()) return
        val state = GroupState(skills, System.currentTimeMillis())
        val stateMap = itemStatesByLink.getValue(linkType)
        stateMap.value = stateMap.value + (agentId to state)
    }

    /**
     * The when is exhaustive, so every link maps to its own transport.
     */
    internal fun getTransport(linkType: RcLinkType): RemoteControlTransport = when (linkType) { RcLinkType.PC -> transport; RcLinkType.VPS -> vpsTransport }

    val debugSnapshot: DebugConnectionSnapshot?
        get() {
            // Null until both managers exist and initialize has finished.
            if (!initialized || !::pcManager.isInitialized || !::vpsManager.isInitialized) return null
            val vpsStatus = sandboxStatus.value
            val vpsState = vpsManager.getConnectionState().value
            val vpsDeviceId = vpsManager.getConnectionKey()?.takeIf(String::isNotBlank)
            val pcDeviceId = pcManager.getTargetDeviceId()?.toLongOrNull()
            val pcState = pcManager.getConnectionState().value
            val activeSessionId = vpsManager.getConnectionCycleId().takeIf(String::isNotBlank)
            val vpsDeviceName = vpsManager.getVpsSessionId()
            val vpsRemoteSnapshot = remoteSnapshot(RcLinkType.VPS)
            val pcRemoteSnapshot = remoteSnapshot(RcLinkType.PC)
            return DebugConnectionSnapshot(vpsStatus, vpsState, vpsDeviceId, pcDeviceId, pcState, activeSessionId, vpsRemoteSnapshot, pcRemoteSnapshot, vpsDeviceName)
        }

    /** Both links for the work environment sheet's debug rows; null until initialize has made both sessions. */
    fun buildStateSnapshot(): AccioWorkDebugConnectionSnapshot? {
        if (!initialized || !::pcManager.isInitialized || !::vpsManager.isInitialized) return null
        return AccioWorkDebugConnectionSnapshot(
            vpsSandboxStatus = sandboxStatus.value,
            vpsWebSocketState = vpsManager.getConnectionState().value,
            vpsSandboxId = vpsManager.sandboxId,
            pcTargetDeviceId = pcManager.getTargetDeviceId()?.toLongOrNull(),
            pcWebSocketState = pcManager.getConnectionState().value,
            vpsVersion = vpsManager.getCurrentVersion().takeIf(String::isNotBlank),
            vpsSpace = remoteSnapshot(RcLinkType.VPS),
            pcSpace = remoteSnapshot(RcLinkType.PC),
            vpsImageId = vpsManager.getVpsImageId(),
        )
    }

    /** Re-fetches the link's agent catalog; the feature coordinator applies a complete list here. */
    suspend fun refreshAgents(link: RcLinkType): Result<List<AgentVO>> =
        AccioWorkServices.featureCoordinator.refreshAgentCatalog(link)

    /** Drops the current PC device (its pairing was revoked): the disconnect below. */
    fun disconnectCurrentDevice() = disconnect()

    private fun logState(action: String, deviceId: Long? = null, extra: String = "") {
        val current = deviceState.value
        val targetDeviceId = if (::pcManager.isInitialized) pcManager.getTargetDeviceId() else null
        val pcFlow = if (::pcManager.isInitialized) pcManager.getConnectionState().value else null
        val suffix = if (extra.isNotBlank()) " $extra" else ""
        // State summary assembled for diagnostics only.
        "state action=$action$suffix target=$targetDeviceId deviceId=${deviceId ?: current?.deviceId} currentDeviceId=${current?.deviceId} name=${current?.deviceName} online=${current?.online} paired=${current?.paired} pairing=${pairingState.value} connection=$pcFlow devices=${pcDevices.value.size} agents=${agents.value.size} conversations=${conversations.value.size}"
    }

    private fun copyDeviceUnpaired(device: RcPcDevice): RcPcDevice = RcPcDevice().apply {
        this.deviceId = device.deviceId; this.deviceName = device.deviceName; this.deviceModel = device.deviceModel; this.deviceType = device.deviceType; os = device.os; online = device.online; paired = false; pairedAppUtdid = device.pairedAppUtdid; utdid = device.utdid; userId = device.userId; packageRegion = device.packageRegion; pcVersion = device.pcVersion
    }

    /**
     * Returns the snapshot recorded for a link only while the account, the target device and, for
     * the VPS, the connection key still match.
     */
    private fun remoteSnapshot(link: RcLinkType): RemoteSpaceSnapshot? {
        val session = if (link == RcLinkType.PC) pcManager else vpsManager
        val cached = synchronized(linkSessions) { linkSessions[link] }
        val matches = cached ?: return null
        if (matches.accountValue() != getCurrentAccountId() || matches.deviceValue() == null || matches.deviceValue() != session.getTargetDeviceId()) return null
        if (link == RcLinkType.VPS && matches.sessionValue() != session.getConnectionKey()) return null
        return matches.spaceValue()
    }

    private fun switchSpace(accountId: String, target: AppSpaceId?, force: Boolean) {
        // A null target clears the binding and the saved pending space; the VPS link state is then
        // recomputed.
        activeBinding = target?.let { PendingSwitch(accountId, it, force) }
        AppSpaceManager.savePendingSpace(accountId, target)
        onLinkStateChanged(RcLinkType.VPS)
    }

    fun storeToken(token: WorkLifecycleToken) {
        tokenStore.store(token)
    }

    private fun copyDeviceOnline(device: RcPcDevice): RcPcDevice = RcPcDevice().apply {
        this.deviceId = device.deviceId; this.deviceName = device.deviceName; this.deviceModel = device.deviceModel; this.deviceType = device.deviceType; os = device.os; online = true; paired = true; pairedAppUtdid = device.pairedAppUtdid; utdid = device.utdid; userId = device.userId; packageRegion = device.packageRegion; pcVersion = device.pcVersion
    }

    /**
     * Clears PC home data and removes the saved device keys, so restore paths find no PC
     * afterwards.
     */
    private fun disconnect() {
        logState("disconnect_current_device")
        cancelJobs()
        pcManager.closeSession()
        deviceState.value = null
        pairingState.value = PairingState.Idle
        agents.value = emptyList()
        conversations.value = emptyList()
        agentConversationCounts.value = emptyMap()
        conversationCounts.value = emptyMap()
        dateConversationCounts.value = emptyMap()
        _bootstrapState.value = AgentsPaging()
        connectionFlags.value = ConnectionFlags()
        models.value = ModelVO.ALL
        val accountId = getCurrentAccountId()
        if (accountId != null) {
            preferences?.edit()
                ?.remove(lastDeviceIdKey(accountId))
                ?.remove(lastDeviceNameKey(accountId))
                ?.remove(lastDevicePairedKey(accountId))
                ?.remove(lastDevicePackageRegionKey(accountId))
                ?.apply()
        }
        cachedPcDevice.value = null
    }

    private suspend fun reconcileConnectedVps() {
        // Reconciles the VPS's current snapshot on the main thread; nothing happens without one.
        withContext(Dispatchers.Main.immediate) { vpsManager.getSpaceSnapshot()?.let { reconcileVpsSpace(it) } }
    }


    const val KEY_LAST_DEVICE_PAIRED = "last_device_paired"
    const val KEY_PREFIX_CONVERSATION_LIST_RAW = "conversation_list_raw_"
    const val KEY_PREFIX_BYPASS_SANDBOX = "bypass_sandbox_"
    const val KEY_PREFIX_DATE_CONVS = "date_convs_"
    const val DATE_PAGE_SIZE = 20
    const val MIN_PAGE_SIZE = 10
    const val SHORT_INTERVAL_MS = 5000L
    const val LONG_INTERVAL_MS = 60000L
    val workspaceReadyEvents: MutableSharedFlow<AccioWorkSpaceVO> =
        MutableSharedFlow(extraBufferCapacity = 1)
    private val selectedPcEvents = MutableSharedFlow<ActiveNotice>(extraBufferCapacity = 1)

    /**
     * Records the selected link. A change drops the newly selected link's running check and
     * limiter, so its next check starts fresh.
     */
    fun updateSelectedLinkType(linkType: RcLinkType) {
        val previous = currentLinkType
        currentLinkType = linkType
        WorkspaceRuntimeTracker.selectRuntime(linkType.name.lowercase())
        if (previous != linkType) {
            linkJobs.remove(linkType)?.cancel()
            linkStates.remove(linkType)
            // Selecting the VPS while no switch runs clears the binding's target.
            if (linkType == RcLinkType.VPS && pendingSnapshot?.isActive != true) {
                activeBinding?.clear()
            }
        }
        // Selecting the PC reloads a connected session's data or opens its socket.
        if (previous != linkType && linkType == RcLinkType.PC && ::pcManager.isInitialized) {
            mainScope.launch { onPcConnected("link_type_change_pc") }
        }
        // Selecting a connected VPS resumes any pending space switch on IO.
        if (
            previous != linkType &&
            linkType == RcLinkType.VPS &&
            ::vpsManager.isInitialized &&
            vpsManager.getConnectionState().value is WsConnectionState.Connected
        ) {
            ioScope.launch { resumePendingVpsSwitch() }
        }
    }

    /**
     * Emits the workspace once per identity key, and only when the VPS is connected, reports the
     * app's space and this exact snapshot.
     */
    fun emitWorkspaceReadyIfChanged(accountId: String, snapshot: RemoteSpaceSnapshot) {
        val state = sessionStateFlow.value
        if (
            state.accountId != accountId ||
            !state.isConnected ||
            state.isSwitching ||
            state.space != snapshot.identity ||
            vpsManager.getConnectionState().value !is WsConnectionState.Connected ||
            vpsManager.getSpaceSnapshot() != snapshot
        ) {
            return
        }
        // Example key: "acc1|<stableKey>|7|conn" for state version 7 and VPS connection key
        // "conn".
        val key = "${accountId}|${state.space.stableKey}|${state.version}|${vpsManager.getConnectionKey()}"
        if (lastSyncKey == key) {
            return
        }
        val workspace = currentWorkspace ?: return
        // The key is stored only when the event was accepted, so a dropped event is tried again
        // next time.
        if (workspaceReadyEvents.tryEmit(workspace)) {
            lastSyncKey = key
        }
    }

    /**
     * Compares the PC's reported space with the target app space and returns true only when it
     * disconnected the PC for a mismatch.
     */
    suspend fun reconcilePcSpace(snapshot: RemoteSpaceSnapshot?, target: AppSpaceId): Boolean {
        val accountId = getCurrentAccountId() ?: return false
        if (accountId != AppSpaceManager.state.value.accountId) {
            return false
        }
        val linkType = RcLinkType.PC
        if (pcManager.getConnectionState().value !is WsConnectionState.Connected) {
            return false
        }
        // A snapshot the manager no longer holds is stale and ignored.
        if (snapshot != null && snapshot != pcManager.getSpaceSnapshot()) {
            return false
        }
        val appState = AppSpaceManager.state.value
        if (snapshot == null) {
            return false
        }
        recordSnapshotLink(linkType, snapshot)
        WorkspaceRuntimeTracker.selectRuntime(currentLinkType.name.lowercase())
        WorkspaceRuntimeTracker.updateScope(
            runtime = "pc",
            identity = "$accountId/${snapshot.identity.stableKey}",
            kind = SpaceTelemetry.spaceKind(snapshot.identity.teamId),
            revision = pcManager.getConnectionEpoch().toString(),
            ready = pcReady.value,
            trigger = "remote_observation",
        )
        // During an app space switch the decision is deferred; the switch itself rebinds the
        // links.
        if (appState.isSwitching) {
            WorkspaceRuntimeTracker.recordSyncDecision("pc", "wait", "app_switch_in_flight")
            return false
        }
        val trace = startSpaceTrace(
            runtime = linkType,
            spaceKey = snapshot.identity.stableKey,
        )
        // Telemetry records whether the PC matched the app before any action.
        if (trace?.fields?.get("beforeRelation") == "unknown") {
            trace.fields.put(
                "beforeRelation",
                if (snapshot.identity == target) "matched" else "mismatched",
            )
            trace.fields.put("actualSpaceKind", SpaceTelemetry.spaceKind(snapshot.identity.teamId))
        }
        // The check is recorded with the limiter, so repeat checks for the same context can be
        // throttled.
        val key = buildConnectionContext(linkType)
        if (key != null) {
            val state = linkStates.getOrPut(linkType, ::SpaceCheckLimiter)
            state.record(key, SystemClock.elapsedRealtime())
        }
        if (appState.isConnected) {
            // Matching spaces clear the mismatch notice and recompute the PC link.
            if (snapshot.identity == target) {
                WorkspaceRuntimeTracker.recordSyncDecision("pc", "already_aligned", "matched")
                trace?.finish("success", mapOf("resolution" to "already_aligned"))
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
            // The notice marks itself initial when the PC had not been checked before.
            val pending = ActiveNotice(
                snapshot,
                !activeLinks.contains(linkType),
                accountId,
                pcManager.getTargetDeviceId(),
            )
            // The target device is recorded as bound to the PC's space, so isDeviceBound blocks
            // reconnecting it here.
            pcManager.getTargetDeviceId()?.let { deviceMatcher.put(accountId, it, snapshot.identity) }
            // During a user switch the mismatching snapshot may be taken by the switch's cache;
            // the notice is then neither kept nor emitted.
            val sessionSnapshotUpdated = cachedSessionState?.updateSnapshotIfMatches(
                snapshot = snapshot,
                accountId = accountId,
                deviceId = pcManager.getTargetDeviceId(),
                appSpace = appState.space,
            ) == true
            if (sessionSnapshotUpdated) {
                cachedSnapshot = snapshot
            }
            activeNotice = pending.takeUnless { sessionSnapshotUpdated }
            pairingJob?.cancel()
            pairingJob = null
            pairingState.value = PairingState.Idle
            // The PC's active work is cancelled, and pairing returns to Idle.
            pcManager.cancelActive("app_space_mismatch")
            trace?.finish("success", mapOf("resolution" to "disconnect_pc"))
            if (!sessionSnapshotUpdated) {
                selectedPcEvents.tryEmit(pending)
            }
            return true
        }
        // When the app is not connected to a space, the PC's space may become the initial one.
        if (adoptInitialPcSpace(snapshot)) {
            resetState()
            onLinkStateChanged(linkType)
            reconcileConnectedVps()
        }
        return false
    }

    /**
     * Starts a throttled check of the connected PC's space. It returns the running job for the
     * same context, null when not allowed, or the new job.
     */
    fun verifyConnectedPcSpace(refresh: Boolean): Job? {
        val linkType = RcLinkType.PC
        val manager = pcManager
        if (!initialized || sessionStateFlow.value.isSwitching || manager.getConnectionState().value !is WsConnectionState.Connected) {
            return null
        }
        val key = buildConnectionContext(linkType) ?: return null
        val state = linkStates.getOrPut(linkType, ::SpaceCheckLimiter)
        val existingJob = linkJobs[linkType]
        // A check already running for the same context is reused instead of starting another.
        if (existingJob?.isActive == true && state.isPending(key)) {
            return existingJob
        }
        // The limiter decides from the context, the refresh flag and elapsed time whether a new
        // check may start.
        if (!state.allow(key, refresh, SystemClock.elapsedRealtime())) {
            return null
        }
        val spanReason = when {
            activeLinks.contains(linkType) -> "remote_change"
            else -> "reconnect"
        }
        val trace = startSpaceTrace(linkType, cause = spanReason)
        existingJob?.cancel()
        val job = mainScope.launch {
            try {
                // A failed fetch clears the pending mark, so a later check may retry.
                val snapshot = manager.getCurrentSpaceSnapshot().getOrElse { error ->
                    linkStates[linkType]?.clearPending(key)
                    trace?.finish(
                        "error",
                        mapOf(
                            "errorCode" to error::class.java.simpleName,
                            "errorMessage" to error.message.orEmpty(),
                        ),
                    )
                    return@launch
                }
                // reconcilePcSpace finishes the trace itself when it disconnects, so it is
                // finished here only otherwise.
                if (!reconcilePcSpace(snapshot, AppSpaceManager.state.value.space)) {
                    trace?.finish("success")
                }
                linkStates[linkType]?.complete(key)
                activeLinks.add(linkType)
            } catch (error: CancellationException) {
                // Cancellation clears the pending mark and is rethrown, keeping coroutine
                // cancellation intact.
                linkStates[linkType]?.clearPending(key)
                trace?.finish(
                    "cancelled",
                    mapOf("errorCode" to "CancellationException"),
                )
                throw error
            } finally {
                // The job removes its own entry only once it has completed, so it never removes a
                // newer job.
                if (linkJobs[linkType]?.isCompleted == true) {
                    linkJobs.remove(linkType)
                }
            }
        }
        linkJobs[linkType] = job
        return job
    }

    fun isReady(caller: String): Boolean {
        // The caller name is not read; readiness is only initialized.
        val ready = initialized
        return ready
    }

    /**
     * Reconnects the PC socket only when nothing is active and the selected device is online,
     * paired, unbound and region-allowed.
     */
    fun ensureWsConnected() {
        if (!isReady("ensureWsConnected") || isDeviceBound(pcManager.getTargetDeviceId())) return
        logState("ensure_ws_connected_enter")
        // Returns when pcManager.isConnected() is true.
        if (pcManager.isConnected()) { logState("ensure_ws_connected_skip_session_kicked"); return }
        val wsState = pcManager.getConnectionState().value
        // An active, connecting or reconnecting socket only gets the device version applied.
        if (wsState is WsConnectionState.Connected || wsState is WsConnectionState.Connecting ||
            wsState is WsConnectionState.Reconnecting) {
            pcDeviceState.value?.let(pcManager::applyDeviceVersion)
            logState("ensure_ws_connected_skip_active")
            return
        }
        val cached = pcDeviceState.value
        if (cached == null || !RcPcDeviceChecks.isDeviceOnlineAndPaired(cached)) {
            logState("ensure_ws_connected_skip_no_ready_device")
            return
        }
        logState("ensure_ws_connected_reconnect", cached.deviceId)
        if (!isDeviceBound(cached.deviceId.toString()) && shouldConnectDevice(cached, "ensure_ws_connected", userInitiatedPcConnection = false)) {
            pcManager.connectPc(cached.deviceId, cached.utdid, "ensure_ws_connected", null, pcVersion = cached.pcVersion)
        }
    }

    /**
     * Aligns the VPS with the app space: it waits for switches, starts or defers one on mismatch,
     * and otherwise completes synchronisation and marks the link ready.
     */
    suspend fun reconcileVpsSpace(snapshot: RemoteSpaceSnapshot) {
        val accountId = getCurrentAccountId() ?: return
        if (snapshot != vpsManager.getSpaceSnapshot()) {
            return
        }
        val appState = AppSpaceManager.state.value
        if (appState.accountId != accountId || vpsManager.getConnectionState().value !is WsConnectionState.Connected) {
            return
        }
        val runtime = RcLinkType.VPS
        recordSnapshotLink(runtime, snapshot)
        WorkspaceRuntimeTracker.selectRuntime(currentLinkType.name.lowercase())
        WorkspaceRuntimeTracker.updateScope(
            runtime = "vps",
            identity = "$accountId/${snapshot.identity.stableKey}",
            kind = SpaceTelemetry.spaceKind(snapshot.identity.teamId),
            revision = vpsManager.getConnectionEpoch().toString(),
            ready = connectionEnabled.value,
            trigger = "remote_observation",
        )
        if (appState.isSwitching) {
            WorkspaceRuntimeTracker.recordSyncDecision("vps", "wait", "app_switch_in_flight")
            return
        }
        val trace = startSpaceTrace(
            runtime = runtime,
            spaceKey = snapshot.identity.stableKey,
        )
        if (trace?.fields?.get("beforeRelation") == "unknown") {
            trace.fields.put(
                "beforeRelation",
                if (snapshot.identity == appState.space) "matched" else "mismatched",
            )
            trace.fields.put("actualSpaceKind", SpaceTelemetry.spaceKind(snapshot.identity.teamId))
        }
        // Only a binding that matches the current state takes part here.
        val pendingSwitch = activeBinding?.takeIf { it.matches(appState) }
        if (pendingSwitch != null) {
            val job = pendingSnapshot
            // A running switch task will produce its own snapshot, so this one is not acted on.
            if (job?.isActive == true) {
                return
            }
            // A snapshot not yet at the target resumes the switch instead.
            if (snapshot.identity != pendingSwitch.spaceId) {
                WorkspaceRuntimeTracker.recordSyncDecision("vps", "wait", "pending_switch")
                resumePendingVpsSwitch()
                return
            }
            // Reaching the target clears the binding and the saved pending space.
            completePendingSwitch(accountId, null)
        }
        // A mismatch while connected records a remote-change binding, then switches now or defers
        // when the VPS is not the link in use.
        if (appState.isConnected && snapshot.identity != appState.space) {
            activeBinding = PendingSwitch(accountId, appState.space, false, true)
            onLinkStateChanged(runtime)
            if (isVpsSwitchNeeded(appState, snapshot.identity, currentLinkType)) {
                WorkspaceRuntimeTracker.recordSyncDecision("vps", "switch_vps", "mismatch")
                resumePendingVpsSwitch()
            } else {
                WorkspaceRuntimeTracker.recordSyncDecision("vps", "defer_background", "mismatch")
                trace?.finish("deferred", mapOf("resolution" to "defer_background"))
            }
            return
        }
        // A changed stored snapshot for the current space clears data and reinitialises the space
        // before reloading the session.
        val remoteUpdated = AppSpaceManager.storeSnapshotStorage(accountId, snapshot)
        if (remoteUpdated && appState.isConnected && appState.space == snapshot.identity) {
            resetState()
            AppSpaceManager.reinitializeSpace(accountId)
            pcManager.resetSpace()
            refreshSession()
        }
        if (!appState.isConnected) {
            return
        }
        // While restoring with the PC selected, synchronisation is deferred.
        if (appState.isRestoring && currentLinkType == RcLinkType.PC) {
            WorkspaceRuntimeTracker.recordSyncDecision("vps", "defer_background", "restoration")
            trace?.finish("deferred", mapOf("resolution" to "defer_background"))
            return
        }
        // The first completed synchronisation clears home data, emits workspace-ready and
        // re-verifies the PC.
        val synchronizationCompleted = AppSpaceManager.completeVpsSynchronization(accountId, snapshot.identity)
        if (synchronizationCompleted) {
            resetState()
            emitWorkspaceReadyIfChanged(accountId, snapshot)
            verifyConnectedPcSpace(true)
        }
        AppSpaceManager.applySnapshot(accountId, snapshot)
        WorkspaceRuntimeTracker.recordSyncDecision("vps", "already_aligned", "matched")
        if (trace != null) {
            trace.finish("success", mapOf(
                "actualSpaceKind" to SpaceTelemetry.spaceKind(snapshot.identity.teamId),
                "resolution" to if (trace.fields["spaceSwitchSent"] == "true") "switch_vps" else "already_aligned",
            ))
        }
        onLinkStateChanged(runtime)
    }

    /**
     * Checks the app's region against the PC's, records the decision, reports mismatches to
     * telemetry, and emits a mismatch event when the alert policy allows it.
     */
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
        // Regions that do not normalise are reported as "UNKNOWN".
        val appRegion = decision.appRegion.normalizedText ?: "UNKNOWN"
        val pcRegionValue = decision.pcRegion.normalizedText ?: "UNKNOWN"
        if (result.isMismatch) {
            WorkTelemetry.emitEvent(
                eventName = "rc_pc_region_check",
                params = decision.telemetryFields(trigger, result.checkId),
            )
            decision.formatTelemetry(trigger = trigger, checkId = result.checkId)
        }
        // Whether to emit depends on the caller's flag, the block decision, tracking, the selected
        // link and whether the user started the connection.
        if (MismatchAlertPolicy.shouldEmitMismatch(
                emitMismatchEvent,
                decision.blocked,
                result.isTracked,
                currentLinkType,
                userInitiatedPcConnection,
            )
        ) {
            _regionMismatchEvents.tryEmit(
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

    @JvmName("installFeatureRefreshDelegate")
    fun setFeatureRefreshDelegate(delegate: AccioWorkFeatureRefreshDelegate) {
        featureRefreshDelegate = delegate
    }

    fun recordSnapshotLink(link: RcLinkType, snapshot: RemoteSpaceSnapshot) {}

    /**
     * Serializes [value] and returns it when it is a JSON array, or the first array found
     * under one of [listFieldKeys] when it is a JSON object.
     */
    fun extractJsonArray(value: Any?, scene: String): String? {
        if (value == null) {
            return null
        }
        val json = JSON.toJSONString(value) ?: return null
        val trimmed = json.trim()
        if (trimmed.startsWith("[")) {
            return trimmed
        }
        if (!trimmed.startsWith("{")) {
            return null
        }
        return try {
            val jsonObject: JSONObject = JSON.parseObject(trimmed)
            listFieldKeys.firstNotNullOfOrNull { key ->
                jsonObject[key]?.let { JSON.toJSONString(it).trim() }?.takeIf { it.startsWith("[") }
            }
        } catch (e: Throwable) {
            null
        }
    }

    fun hasActiveToken(): Boolean {
        return tokenStore.hasActive()
    }


    /**
     * Outcome of token polling: a token, or a failure with the server error or null on timeout.
     */
    sealed interface ConnectionTokenPollResult {
        data class Success(val token: RcConnectionToken) : ConnectionTokenPollResult
        data class Failed(val reason: RemoteCommandException?) : ConnectionTokenPollResult
    }

    var pcRecoverJob: Job? = null



    /**
     * Stores the VPS storage key for the current space and returns the space epoch. A changed key
     * clears data and reinitialises the space first; it returns null unless the VPS is connectable
     * for that account.
     */
    fun resolveVpsId(accountId: String, storageKey: String): Long? {
        val state = sessionStateFlow.value
        if (state.accountId != accountId || accountId != getCurrentAccountId() || !isDeviceConnectable()) {
            return null
        }
        val changed = AppSpaceManager.storeVpsStorageKey(accountId, state.spaceId, storageKey)
        if (changed) {
            resetState()
            AppSpaceManager.reinitializeSpace(accountId)
        }
        onLinkStateChanged(RcLinkType.VPS)
        return sessionStateFlow.value.spaceEpoch
    }

    /**
     * Extracts the JSON array text of a list response together with its "total", if any.
     * The list may sit at the top level, in the root object or in its "data" object.
     */
    fun parseListResponse(result: Any?, scene: String?): Pair<String, Int?>? {
        val jsonStr = JSON.toJSONString(result)?.trim() ?: return null
        if (jsonStr.startsWith("[")) return jsonStr to null
        if (!jsonStr.startsWith("{")) {
            return null
        }
        return try {
            val root = JSON.parseObject(jsonStr)
            val dataNode = root.get("data") as? JSONObject
            // The "data" object is used when it holds a list field or a total; otherwise the root
            // is used.
            val container = when {
                dataNode != null && listFieldKeys.any { dataNode.get(it) is JSONArray } -> dataNode
                dataNode != null && dataNode.containsKey("total") -> dataNode
                else -> root
            }
            // Number totals are truncated with toInt, and unparseable strings give null.
            val total = when (val totalValue = container.get("total")) {
                is Number -> totalValue.toInt()
                is String -> totalValue.toIntOrNull()
                else -> null
            }
            // The first field in listFieldKeys order that serialises to an array wins, so field
            // order decides between competing lists.
            val list = listFieldKeys.asSequence()
                .mapNotNull { container[it] }
                .map { JSON.toJSONString(it).trim() }
                .firstOrNull { it.startsWith("[") }
            if (list == null) {
                Objects.toString(container.keys)
                return null
            }
            list to total
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Guards for recovering the PC: no active socket, no running recover job, an account, a known
     * device from selection, cache or preferences, and not bound.
     */
    fun recoverPcForSelectedSpace() {
        val pcState = pcManager.getConnectionState().value
        if (pcState is WsConnectionState.Connected ||
            pcState is WsConnectionState.Connecting ||
            pcState is WsConnectionState.Reconnecting
        ) {
            return
        }
        if (pcRecoverJob?.isActive == true) {
            return
        }

        val accountId = getCurrentAccountId() ?: return
        val vpsId = sessionStateFlow.value.spaceEpoch
        val targetDeviceId = pcDeviceState.value?.deviceId
            ?: cachedPcDevice.value?.snapshotDeviceId
            ?: lastPairedDeviceId().takeIf { it > 0L }
            ?: return

        if (isDeviceBound(targetDeviceId.toString()) || pcManager.isConnected()) {
            return
        }

        pcRecoverJob = backgroundScope.launch {
        }
    }

    fun collectPluginIds(linkType: RcLinkType, agentId: String): List<String> {
        // Unknown agents give an empty list.
        val hit = agentFlows.getValue(linkType).value.find { it.id == agentId }
        Objects.toString(linkType)
        Objects.toString(hit?.pluginIds)
        Objects.toString(hit?.requiredPluginIds)
        // Required plugin ids come first, then the rest, without duplicates; excluded ids are
        // removed.
        return hit
            ?.let { agent ->
                buildSet {
                    agent.requiredPluginIds?.let { addAll(it) }
                    agent.pluginIds?.let { addAll(it) }
                }.let { AgentFilter.filterOutExcludedPluginIds(it.toList()) }
            }
            ?: emptyList()
    }

    fun isAgentKnown(agentId: String): Boolean {
        // Blank ids are never known.
        if (agentId.isBlank()) {
            return false
        }
        return agentId in knownAgentIds
    }

    fun isPcConnected(): Boolean {
        // && short-circuits, so the connection state is read only once initialized is true and
        // pcManager has been set.
        return initialized && ::pcManager.isInitialized &&
            pcManager.getConnectionState().value is WsConnectionState.Connected
    }

    /**
     * The VPS connects when not connected; otherwise PC recovery is tried.
     */
    fun ensureSpaceSelected() {
        if (currentLinkType == RcLinkType.VPS) {
            if (vpsManager.getConnectionState().value !is WsConnectionState.Connected) {
                vpsManager.connectVps("space_selection", true)
            }
        } else {
            recoverPcForSelectedSpace()
        }
    }

    fun observeConversationCounts(): StateFlow<Map<String, Int>> {
        return conversationCountsFlow
    }

    fun refreshConversationCounts(): Job {
        return refreshMessageCounts(null, conversationCounts)
    }


    data class LastDeviceSnapshot(
        val deviceId: Long,
        val deviceName: String,
        val packageRegion: String
    )

    /**
     * Known flags say a list has loaded at least once; loading flags say a request is in flight.
     */
    data class ConnectionFlags(
        val agentListKnown: Boolean = false,
        val conversationListKnown: Boolean = false,
        val agentListLoading: Boolean = false,
        val conversationListLoading: Boolean = false
    )

    /**
     * A total of -1 means the total is unknown.
     */
    data class AgentsPaging(
        val loadedCount: Int = 0,
        val total: Int = -1,
        val isLoadingMore: Boolean = false,
        val hasMore: Boolean = false
    )

    /**
     * Result of a user space switch: the target, a VPS switch failure if any, whether a PC was
     * connected at the start, and whether the VPS was selected.
     */
    data class AppSpaceResult(
        val target: AppSpaceId,
        val vpsFailure: Throwable?,
        val pcDisconnected: Boolean,
        val vpsWasSelected: Boolean
    )

    /** Whether the given time lies seven or more calendar days before today; non-positive counts as old. */
    fun isOlderThanWeek(timestampMillis: Long): Boolean {
        /**
         * Both times are moved to local midnight before counting days.
         */
        if (timestampMillis <= 0L) return true

        val calendar7 = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val calendarDate = Calendar.getInstance().apply {
            this.timeInMillis = timestampMillis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        /**
         * Example: a time six days ago at 23:59 gives 6, so false; future times give negative
         * values, also false.
         */
        val diffDays = ((calendar7.timeInMillis - calendarDate.timeInMillis) /
            86400000L).toInt()

        return diffDays >= 7
    }



  /**
   * 与 PC 端配对的状态。
   */
  sealed interface PairingState {
    data object Idle : PairingState

    data object Paired : PairingState

    /**
     * 需要对目标设备重新授权。
     */
    data class NeedAuth(val device: RcPcDevice) : PairingState

    /**
     * 已发起授权请求，等待用户在 PC 端确认校验码。
     */
    data class WaitingConfirm(
      val authRequestId: String,
      val verifyCode: String,
      val device: RcPcDevice,
    ) : PairingState

    /**
     * 配对失败，可附带建议的重试等待秒数。
     */
    data class Failed(
      val reason: String,
      val retryAfterSeconds: Long = 0L,
    ) : PairingState
  }


  /**
   * App 与 PC 区域不一致时的信息。
   */
  data class PcRegionMismatch(
    val appRegion: String,
    val pcRegion: String,
    val reason: String,
    val checkId: String,
    val message: String,
    val shouldPresentAlert: Boolean,
  )






  const val dateConvsPrefix = "date_convs_"




  const val MAX_ITEMS = 20


  /**
   * Mismatch context; initial defaults to true.
   */
  data class PcSpaceMismatch(
    val snapshot: RemoteSpaceSnapshot?,
    val initial: Boolean = true,
    val accountId: String? = null,
    val deviceId: String? = null,
  )


  /**
   * 插件列表缓存，带拉取时间。
   */
  data class DetailState(
    val plugins: List<ComposePluginItem>,
    val fetchedAt: Long,
  )





  /**
   * Skill list cache with its fetch time.
   */
  data class GroupState(
    val skills: List<Skill>,
    val fetchedAt: Long,
  )

  /**
   * 已上报的账号、设备、会话及其空间快照。
   */
  data class LinkSession(
    val account: String,
    val device: String?,
    val session: String?,
    val space: RemoteSpaceSnapshot,
  ) {
    fun accountValue(): String = account
    fun deviceValue(): String? = device
    fun sessionValue(): String? = session
    fun spaceValue(): RemoteSpaceSnapshot = space
  }



    // ---------------------------------------------------------------------------
    // Conversations
    // ---------------------------------------------------------------------------

    private suspend fun fetchConversations(force: Boolean) {
        // Loads the first 20 "dm" conversations of the selected PC and publishes them unless the
        // device or link key changed meanwhile.
        isReady("refreshConversations") || return
        val utdid = pcDeviceState.value?.deviceId?.toString() ?: pcManager.getTargetDeviceId()
        if (utdid.isNullOrBlank()) return
        // The link key is taken before the request and compared after it, which drops results from
        // an earlier space or epoch.
        val sessionKey = buildLinkKey(utdid) ?: return
        connectionFlags.value = connectionFlags.value.copy(conversationListLoading = true)
        try {
            val response = pcManager.getConversationList(
                type = "dm",
                pageIndex = 0,
                pageSize = 20,
                agentId = null, excludeFrom = null, orderBy = null, order = null, path = null, dateKey = null,
            ).getOrNull() ?: run {
                connectionFlags.value = connectionFlags.value.copy(conversationListLoading = false)
                return
            }
            val json = extractJsonArray(
                response.data?.result,
                "refreshConversations"
            ) ?: run {
                connectionFlags.value = connectionFlags.value.copy(conversationListLoading = false)
                return
            }
            val rawList = try {
                JSON.parseArray(json, ConversationVO::class.java) ?: emptyList()
            } catch (_: Throwable) {
                emptyList()
            }
            val unfilteredConversations = ConversationConverter.convert(rawList)
            // Conversations of the filtered PC agent ids are removed.
            val conversations = AgentFilter.filterBlockedConversations(
                conversations = unfilteredConversations,
                blockedAgentIds = pcAgentIds.value
            )
            // A device change or a new link key means the result is stale and is dropped.
            if (utdid != pcManager.getTargetDeviceId() || sessionKey != buildLinkKey(utdid)) {
                Log.i("AccioWork-Runtime", "refreshConversations: ignore stale result for utdid=$utdid")
                return
            }
            // With force the fetched list is published as-is; otherwise it is merged first.
            val finalConversations = if (force) conversations else mergeConversationPage(conversations)
            AccioWorkRuntime.conversations.value = finalConversations
            saveConversationListRaw(utdid, JSON.toJSONString(finalConversations))
            connectionFlags.value = connectionFlags.value.copy(
                conversationListLoading = false,
                conversationListKnown = true
            )
        } catch (_: Throwable) {
            connectionFlags.value = connectionFlags.value.copy(conversationListLoading = false)
        }
    }

    /**
     * Loads conversation pages sorted by updatedAt, newest first, until a page reaches the
     * cutoff or no more pages are available.
     */
    private suspend fun fetchConversationsFullPage() {
        isReady("refreshConversationsFullPage") || return
        val utdid = pcDeviceState.value?.deviceId?.toString() ?: pcManager.getTargetDeviceId()
        if (utdid.isNullOrBlank()) return
        val sessionKey = buildLinkKey(utdid) ?: return

        try {
            // Example: with total 45, page 1 gives 20<45, page 2 gives 40<45, and page 3 gives 60,
            // which ends the loop; without a total, a page shorter than 20 ends it.
            val pageSize = 20
            val maxPages = 10 // at most 200 conversations
            val accumulated = mutableListOf<ConversationVO>()
            var totalCount: Int? = null
            var pagesLoaded = 0
            var reachedCutoff = false

            for (page in 0 until maxPages) {
                val response = pcManager.getConversationList(
                    type = "dm",
                    pageIndex = page,
                    pageSize = pageSize,
                    agentId = null, excludeFrom = null, path = null, dateKey = null,
                    orderBy = "updatedAt",
                    order = "desc"
                ).getOrNull() ?: break
                val (json, count) = parseListResponse(
                    response.data?.result,
                    "refreshConversationsFullPage"
                ) ?: break
                if (count != null) totalCount = count
                val rawList = try {
                    JSON.parseArray(json, ConversationVO::class.java) ?: emptyList()
                } catch (_: Throwable) {
                    emptyList()
                }
                val filtered = AgentFilter.filterBlockedConversations(
                    conversations = ConversationConverter.convert(rawList),
                    blockedAgentIds = pcAgentIds.value
                )
                pagesLoaded++
                accumulated.addAll(filtered)

                if (!reachedCutoff) {
                    // Loading stops after the page holding the first conversation a week old or
                    // older.
                    reachedCutoff = filtered.any { isOlderThanWeek(it.updatedAt) }
                }

                val hasMore = if (totalCount != null) {
                    pagesLoaded * pageSize < totalCount
                } else {
                    rawList.size >= pageSize
                }
                if (reachedCutoff || !hasMore) break
            }

            if (pagesLoaded == 0) return

            // Deduplicate across pages, newest first
            val all = accumulated
                .distinctBy {
                    it.id
                }
                .sortedByDescending { it.updatedAt }

            // Results are published only for the same device and link key.
            if (utdid == pcManager.getTargetDeviceId() && sessionKey == buildLinkKey(utdid)) {
                conversations.value = all
                saveConversationListRaw(utdid, JSON.toJSONString(all))
            }
        } catch (_: Throwable) {
        }
    }

    // ---------------------------------------------------------------------------
    // Device settings
    // ---------------------------------------------------------------------------

    private suspend fun fetchDeviceSettings() {
        // Reads the PC's bypass-sandbox setting. It saves the parsed value even for a stale
        // device, but publishes it only while the target is unchanged.
        isReady("refreshDeviceSettings") || return
        val utdid = pcManager.getTargetDeviceId()
        if (utdid.isNullOrBlank()) return
        try {
            val response = pcManager.getDeviceSettings().getOrNull() ?: return
            val resultJson = response.data?.result
                ?.let {
                    JSON.toJSONString(it)
                }
                ?: return
            val parsed = parseBypassSandbox(resultJson) ?: return
            saveBypassSandbox(parsed)
            if (utdid != pcManager.getTargetDeviceId()) {
                Log.i("AccioWork-Runtime", "refreshDeviceSettings: ignore stale result for utdid=$utdid")
                return
            }
            bypassSandboxState.value = parsed
        } catch (t: Throwable) {
            Log.e("AccioWork-Runtime", "refreshDeviceSettings crashed", t)
        }
    }

    /**
     * Refreshes devices through the delegate. With autoConnect it picks a device and restores its
     * connection, and it always syncs the selection and device version.
     */
    private suspend fun fetchDevices(autoConnect: Boolean) {
        val runtime = AccioWorkRuntime.instance
        if (!isReady("refreshDevices")) return
        logState("refresh_devices_start", extra = "autoConnect=$autoConnect")
        runCatching {
            val refreshDelegate = featureRefreshDelegate
                ?: error("Feature refresh delegate is not installed")
            refreshDelegate.refreshDevices().resultWithoutFallback().fold(
                onSuccess = { devices ->
                    val mergedDevices = runtime.normalizePairedFlags(devices)
                    val onlineCount = mergedDevices.count { it.online }
                    val pairedCount = mergedDevices.count { it.paired }
                    logState(
                        "refresh_devices_success",
                        extra = "total=${mergedDevices.size} online=$onlineCount paired=$pairedCount",
                    )
                    if (autoConnect) {
                        runtime.updateOnlineDevices(mergedDevices)
                        val selectedDevice = pcDeviceState.value
                        logState("refresh_devices_after_pick", extra = "selected=${selectedDevice?.deviceId ?: 0}")
                    }
                    runtime.syncConnectedDeviceState(mergedDevices)
                    pcDevices.value = mergedDevices
                    pcDeviceState.value?.let {
                        runtime.pcManager.applyDeviceVersion(it)
                    }
                    val currentDevice = pcDeviceState.value
                    val switchAllowed = currentDevice == null ||
                        shouldConnectDevice(currentDevice, trigger = "device_refresh", userInitiatedPcConnection = false)
                    if (switchAllowed && autoConnect) {
                        if (currentDevice != null && currentDevice.online) {
                            val deviceId = currentDevice.deviceId.toString()
                            logState(
                                "refresh_devices_selected_online",
                                currentDevice.deviceId,
                                "selectedPaired=${currentDevice.paired}",
                            )
                            // Returns to notify only when pcManager.isConnected() is true.
                            if (runtime.pcManager.isConnected()) {
                                logState("refresh_devices_skip_session_kicked", currentDevice.deviceId)
                                notifyDeviceChanged(currentDevice)
                            } else if (currentDevice.paired) {
                                val existingState = runtime.pcManager.getConnectionState().value
                                // The socket reconnects only when not already connected,
                                // connecting or reconnecting.
                                val needsConnect = existingState !is WsConnectionState.Connected &&
                                    existingState !is WsConnectionState.Connecting &&
                                    existingState !is WsConnectionState.Reconnecting
                                if (needsConnect) {
                                    logState("refresh_devices_restore_paired_connect_ws", currentDevice.deviceId)
                                    pcDeviceState.value = currentDevice
                                    pairingState.value = PairingState.Paired
                                    notifyDeviceChanged(currentDevice)
                                    if (pcDevices.value.isEmpty()) {
                                        resetPendingFlows(deviceId)
                                    }
                                    RemoteEventReporter.trackRemoteEvent(
                                        ":::accio_remote.auto_restore",
                                        mapOf(
                                            "deviceId" to currentDevice.deviceId.toString(),
                                            "deviceName" to currentDevice.deviceName.orEmpty(),
                                            "isDeviceOnline" to currentDevice.online.toString(),
                                        ),
                                    )
                                    if (!runtime.isDeviceBound(deviceId)) {
                                        runtime.pcManager.connectPc(
                                            currentDevice.deviceId,
                                            currentDevice.utdid,
                                            "refresh_devices",
                                            null,
                                            pcVersion = currentDevice.pcVersion,
                                        )
                                        runtime.reloadAgents()
                                        syncDeviceState()
                                        runtime.refreshModels()
                                        runtime.refreshConversationCounts()
                                        runtime.refreshDeviceSettings()
                                        runtime.refreshSpaceInfo()
                                    }
                                } else {
                                    logState(
                                        "refresh_devices_skip_ws_already_active",
                                        currentDevice.deviceId,
                                        "ws=$existingState",
                                    )
                                    notifyDeviceChanged(currentDevice)
                                    if (pcDevices.value.isEmpty()) {
                                        resetPendingFlows(deviceId)
                                    }
                                    runtime.reloadAgents()
                                    syncDeviceState()
                                    runtime.refreshModels()
                                    runtime.refreshConversationCounts()
                                    runtime.refreshDeviceSettings()
                                    runtime.refreshSpaceInfo()
                                }
                            } else {
                                // 设备在线但未配对：已有任务在进行则跳过，否则自动配对重连
                                val recoverActive = pcRecoverJob?.isActive == true
                                if (recoverActive) {
                                    logState("refresh_devices_skip_unpaired_while_active", currentDevice.deviceId)
                                } else {
                                    logState("refresh_devices_auto_pair_unpaired_online", currentDevice.deviceId)
                                    runtime.pcManager.closeSession()
                                    requestPcConnect(currentDevice.deviceId)
                                }
                            }
                        } else if (currentDevice == null) {
                            logState("refresh_devices_no_selected_device")
                            // Without a device, running checks restore the cache; otherwise home
                            // data clears.
                            if (pendingLinkCount() > 0) {
                                runtime.restoreCachedHomeSnapshot()
                            } else {
                                agents.value = emptyList()
                                pcAgentIds.value = emptySet()
                                pcDevices.value = emptyList()
                                agentConversationCounts.value = emptyMap()
                                dateConversationCounts.value = emptyMap()
                                conversationCounts.value = emptyMap()
                                connectionFlags.value = ConnectionFlags()
                            }
                            badgeCounts.value = BadgeCountsState.initial()
                        }
                    }
                },
                onFailure = { error ->
                    logState("refresh_devices_failed", extra = "message=${error.message.orEmpty()}")
                },
            )
        }.onFailure { error ->
            logState("refresh_devices_crashed", extra = "message=${error.message.orEmpty()}")
        }
    }

    /** Reloads the whole agent catalog and resets the paging state to the loaded size. */
    private suspend fun fetchAgentsPage(reset: Boolean) {
      // The whole catalog loads at once; the paging state becomes loaded=total=size with no more
      // pages.
      if (!AccioWorkRuntime.isReady("loadAgentsPage")) return
      val delegate = AccioWorkRuntime.featureRefreshDelegate ?: error("Feature refresh delegate is not installed")
      AccioWorkRuntime._bootstrapState.value = AccioWorkRuntime._bootstrapState.value.copy(isLoadingMore = true)
      AccioWorkRuntime.connectionFlags.value = AccioWorkRuntime.connectionFlags.value.copy(agentListLoading = true)
      try {
        val list = delegate.refreshAgentCatalog().getOrThrow()
        AccioWorkRuntime.connectionFlags.value =
          AccioWorkRuntime.connectionFlags.value.copy(agentListKnown = true, agentListLoading = false)
        AccioWorkRuntime.agentLoadedCount = list.size
        AccioWorkRuntime.agentPageIndex = 1
        AccioWorkRuntime._bootstrapState.value = AccioWorkRuntime.AgentsPaging(list.size, list.size, false, false)
      } catch (e: Throwable) {
        // A failed refresh only clears the loading flags.
        AccioWorkRuntime._bootstrapState.value = AccioWorkRuntime._bootstrapState.value.copy(isLoadingMore = false)
        AccioWorkRuntime.connectionFlags.value = AccioWorkRuntime.connectionFlags.value.copy(agentListLoading = false)
      }
    }

    private suspend fun reloadModels() {
        if (!isReady("refreshModels")) return
        // A missing delegate or failed result is swallowed by runCatching; the delegate publishes
        // models itself.
        runCatching {
            val models = featureRefreshDelegate
                ?.refreshModels()
                ?: error("Feature refresh delegate is not installed")
            models.getOrThrow().size
        }
    }

    /**
     * With a switch target the workspace is published, otherwise the PC space is verified.
     */
    private suspend fun syncSpaceInfo() {
        val runtime = AccioWorkRuntime.instance
        setSpaceInfoLoading(true)
        if (getCurrentAppSpaceId() != null) {
            publishAppSpaceState()
            return
        }
        verifyConnectedPcSpace(true)
    }

    private suspend fun selectAppSpaceWork(
        accountId: String,
        target: AppSpaceId,
        force: Boolean,
    ): Result<AccioWorkRuntime.AppSpaceResult> = runCatching {
        // Only one user switch at a time, and only for the signed-in account.
        val canSwitch = !isReady && getCurrentAccountId() == accountId
        check(canSwitch) { "Space switch unavailable" }
        refreshAccountState()
        AccioWorkServices.linkCoordinator.reset()
        refreshJob?.cancel()
        refreshJob = null
        // The switch generation lets later steps clear the switch state only while it is still
        // this switch.
        val generation = AppSpaceManager.beginSpaceSwitch(accountId, target)
        val targetDeviceId = instance.pcManager.getTargetDeviceId()
        val session = targetDeviceId.takeIf {
            instance.pcManager.getConnectionState().value is WsConnectionState.Connected
        }
        // A PC connected at the start is recorded, so the result can report it was disconnected.
        val snapshot = SpaceSnapshotCache(accountId, target, connectedPcDeviceId = session).also { cachedSessionState = it }
        isReady = true
        activeSwitch = null
        /** VPS link type snapshot before teardown. */
        val vpsWasSelected = currentLinkType == RcLinkType.VPS
        try {
            // Both links are reset and the VPS binding is set to the target before data reloads.
            pendingSnapshot?.cancel()
            pendingSnapshot = null
            activeBinding?.clear()
            instance.applyReadyState(false)
            instance.pcManager.forceReset()
            instance.vpsManager.forceReset()
            AppSpaceManager.selectSpaceByUser(accountId, generation, target)
            instance.switchSpace(accountId, target, force)
            instance.resetState()
            AppSpaceManager.clearSpaceStateIfCurrent(generation)
            instance.clearAgentResults()
            val refresh = instance.refreshSession()
            instance.cancelAgentsJob()
            val connect = instance.pendingSnapshot
            // The VPS failure is awaited only if the VPS was selected and a switch task exists.
            val failure = if (!vpsWasSelected || connect == null) null else connect.await().exceptionOrNull()
            refresh?.join()
            // A newer account or space makes this switch fail as superseded.
            if (getCurrentAccountId() == accountId && instance.sessionStateFlow.value.spaceId == target) {
                AccioWorkRuntime.AppSpaceResult(target, failure, session != null, vpsWasSelected)
            } else error("Space switch superseded")
        } finally {
            // The finally block releases the switch lock and clears both links' checks whatever
            // happened.
            isReady = false
            if (cachedSessionState === snapshot) cachedSessionState = null
            AppSpaceManager.clearSpaceStateIfCurrent(generation)
            resetLink(instance, RcLinkType.PC)
            resetLink(instance, RcLinkType.VPS)
        }
    }

    /**
     * 连接到指定设备。
     *
     * 已配对设备直接建立 WS 连接；未配对设备在允许配对时先请求授权，再轮询连接 token。
     */
    private suspend fun runConnectToDevice(
        deviceId: Long,
        userInitiatedPcConnection: Boolean,
        allowPairing: Boolean,
        bootstrapPcFeatures: Boolean
    ) {
        // Bound devices and a set pcManager.isConnected() stop the connection early.
        if (AccioWorkRuntime.isDeviceBound(deviceId.toString())) {
            return
        }
        if (AccioWorkRuntime.pcManager.isConnected()) {
            AccioWorkRuntime.logState("connect_to_device_skip_session_kicked", deviceId)
            return
        }
        // A device missing from the list fails pairing with a not-found message.
        val selected = AccioWorkRuntime.pcDevices.value.firstOrNull { it.deviceId == deviceId } ?: run {
            AccioWorkRuntime.logState("connect_to_device_device_missing", deviceId)
            AccioWorkRuntime.pairingState.value = AccioWorkRuntime.PairingState.Failed(
                AccioWorkRuntime.getLocalizedString(R.string.work_error_device_not_found)
            )
            return
        }
        if (!AccioWorkRuntime.shouldConnectDevice(
                selected,
                trigger = "connect_to_device",
                userInitiatedPcConnection = userInitiatedPcConnection
            )
        ) {
            AccioWorkRuntime.pairingState.value = AccioWorkRuntime.PairingState.Failed(
                AccioWorkRuntime.regionMismatchMessage(selected.packageRegion)
            )
            return
        }
        val skipAuth = selected.paired
        if (skipAuth) {
            AccioWorkRuntime.pcDeviceState.value = selected
            AccioWorkRuntime.pairingState.value = AccioWorkRuntime.PairingState.Paired
            AccioWorkRuntime.logState(
                "connect_to_device_paired",
                deviceId,
                "selectedOnline=${selected.online} selectedPaired=${selected.paired}"
            )
        } else {
            AccioWorkRuntime.logState(
                "connect_to_device_checking",
                deviceId,
                "selectedOnline=${selected.online} selectedPaired=${selected.paired}"
            )
        }
        // Unpaired without pairing allowed: NeedAuth is shown and nothing is requested.
        if (!skipAuth && !allowPairing) {
            // 未配对且不允许配对：只展示待授权状态，不发起授权请求。
            AccioWorkRuntime.pairingState.value = AccioWorkRuntime.PairingState.NeedAuth(selected)
            AccioWorkRuntime.logState("connect_to_device_pairing_suppressed", deviceId)
            return
        }
        val connectionToken = if (skipAuth) {
            null
        } else {
            AccioWorkRuntime.pairingState.value = AccioWorkRuntime.PairingState.NeedAuth(selected)
            AccioWorkRuntime.logState("connect_to_device_request_authorization_start", deviceId)
            // Authorisation failure shows the described error with any retry wait.
            val auth = AccioWorkRuntime.pcManager.requestAuthorization(deviceId).getOrElse { error ->
                val commandError = error as? RemoteCommandException
                AccioWorkRuntime.logState(
                    "connect_to_device_request_authorization_failed",
                    deviceId,
                    "errorCode=${commandError?.errorCode.orEmpty()} retryAfter=${commandError?.retryAfterSeconds ?: 0L} message=${error.message.orEmpty()}"
                )
                AccioWorkRuntime.pairingState.value = AccioWorkRuntime.PairingState.Failed(
                    AccioWorkRuntime.describeError(error),
                    commandError?.retryAfterSeconds ?: 0L
                )
                return
            } ?: return
            AccioWorkRuntime.logState(
                "connect_to_device_request_authorization_success",
                deviceId,
                "authRequestId=${auth.authRequestId} hasVerifyCode=${!auth.verifyCode.isBlank()}"
            )
            AccioWorkRuntime.pairingState.value = AccioWorkRuntime.PairingState.WaitingConfirm(
                auth.authRequestId,
                auth.verifyCode,
                selected
            )
            AccioWorkRuntime.logState("connect_to_device_waiting_confirm", deviceId)
            when (val polled = AccioWorkRuntime.pollForConnectionToken(deviceId)) {
                is AccioWorkRuntime.ConnectionTokenPollResult.Success -> {
                    val token = polled.token
                    AccioWorkRuntime.logState("connect_to_device_poll_token_success", deviceId)
                    token
                }

                is AccioWorkRuntime.ConnectionTokenPollResult.Failed -> {
                    val failure = polled.reason
                    val retryAfter = if (failure?.errorCode == RemoteErrorCode.CONNECTION_REFUSED.code) {
                        failure.retryAfterSeconds
                    } else {
                        0L
                    }
                    // Connection refused shows the retry text, other errors their description, a
                    // timeout the auth-timeout text.
                    val message = when {
                        failure?.errorCode == RemoteErrorCode.CONNECTION_REFUSED.code ->
                            AccioWorkRuntime.connectionRefusedMessage(failure.retryAfterSeconds)
                        failure != null -> AccioWorkRuntime.describeError(failure)
                        else -> AccioWorkRuntime.getLocalizedString(R.string.work_error_auth_timeout)
                    }
                    AccioWorkRuntime.logState(
                        "connect_to_device_poll_token_failed",
                        deviceId,
                        "errorCode=${failure?.errorCode.orEmpty()} retryAfter=$retryAfter message=$message"
                    )
                    AccioWorkRuntime.pairingState.value = AccioWorkRuntime.PairingState.Failed(message, retryAfter)
                    return
                }
            }
        }
        // A successful connection marks the device online and paired in both the selection and the
        // list.
        val resolved = AccioWorkRuntime.copyDeviceOnline(selected)
        AccioWorkRuntime.pcDeviceState.value = resolved
        AccioWorkRuntime.pcDevices.value = AccioWorkRuntime.pcDevices.value.map { if (it.deviceId == deviceId) resolved else it }
        AccioWorkRuntime.pairingState.value = AccioWorkRuntime.PairingState.Paired
        AccioWorkRuntime.notifyDeviceChanged(resolved)
        AccioWorkRuntime.logState("connect_to_device_paired_connect_ws", deviceId)
        AccioWorkRuntime.pcManager.connectPc(
            targetDeviceId = deviceId,
            targetDeviceUtdid = resolved.utdid,
            trigger = "connect_to_device",
            initialConnectionToken = connectionToken,
            pcVersion = resolved.pcVersion
        )
        AccioWorkRuntime.lastConnectedDeviceId = deviceId.toString()
        if (bootstrapPcFeatures) {
            // 连接建立后主动刷新 agents、设备状态、模型与会话计数。
            AccioWorkRuntime.reloadAgents()
            AccioWorkRuntime.syncDeviceState()
            AccioWorkRuntime.refreshModels()
            AccioWorkRuntime.refreshConversationCounts()
            AccioWorkRuntime.logState("connect_to_device_home_refresh_started", deviceId)
        }
    }

    /**
     * bootstrapAppSpace 第 5 步：预热运行期。
     */
    suspend fun bootstrapAppSpaceStep5() {
        // Shows cached home data before reconnecting.
        AccioWorkRuntime.warmUpRuntime()
    }

    /**
     * bootstrapAppSpace 第 6 步：恢复连接。
     */
    suspend fun bootstrapAppSpaceStep6() {
        AccioWorkRuntime.reconnectAll()
    }

    /**
     * bootstrapAppSpace 第 7 步：账号未变时，把两个连接管理器中已有的 snapshot 重新应用到运行期。
     */
    suspend fun bootstrapAppSpaceStep7(accountId: String) {
        // A changed account skips reapplying snapshots.
        if (AccioWorkRuntime.getCurrentAccountId() != accountId) {
            return
        }
        AccioWorkRuntime.pcManager.getSpaceSnapshot()?.let { snapshot ->
            AccioWorkRuntime.reconcilePcSpace(snapshot, AppSpaceManager.state.value.space)
        }
        AccioWorkRuntime.vpsManager.getSpaceSnapshot()?.let { snapshot ->
            AccioWorkRuntime.reconcileVpsSpace(snapshot)
        }
    }

    internal suspend fun loadPcDevicesOnReady() {
      AccioWorkRuntime.fetchDevices(true)
    }

    internal suspend fun loadPcDevicesOnStart() {
      AccioWorkRuntime.fetchDevices(true)
    }

    /**
     * 用户发起重连时恢复连接。
     */
    suspend fun beginUserInitiatedReconnect() {
        AccioWorkRuntime.reconnectAll()
    }

    internal suspend fun applySnapshotToDefaultSpace(snapshot: RemoteSpaceSnapshot) {
      AccioWorkRuntime.applySnapshotToSpace(snapshot)
    }

    internal suspend fun syncSandboxStatus(snapshot: RemoteSpaceSnapshot) {
      AccioWorkRuntime.updateSandboxStatus(snapshot)
    }

    /**
     * Collects the runtime's session state flow for as long as the calling scope lives.
     */
    internal suspend fun observeSessionStatus(): Unit =
      AccioWorkRuntime.sessionStateFlow.collect { }

    private suspend fun updateRegionAlertSelectionWithProbe() {
        updateRegionAlertSelection(probeConsistency = true)
    }

    private suspend fun updateRegionAlertSelectionWithoutProbe() {
        fetchDevices(false)
    }

    /**
     * Verifies a link's space for a given context; results for another context are ignored.
     */
    private suspend fun verifyConnectedPcSpace(
        manager: RemoteControlManager,
        type: RcLinkType,
        context: SpaceVerificationContext,
        tracking: SpaceTelemetry.SpaceTelemetryTracker?,
    ) {
        var errorSeverity = ""
        manager.getCurrentSpaceSnapshot { errorSeverity = it }.onSuccess { snapshot: RemoteSpaceSnapshot ->
            if (buildConnectionContext(type) != context) return
            DplLogger.logInfo(
                "AccioWork-Runtime",
                "[AppSpace] space verification: link=$type remote=${snapshot.identity} " +
                    "app=${instance.sessionStateFlow.value.spaceId}",
            )
            instance.applySnapshotToSpace(snapshot)
        }.onFailure { throwable ->
            if (throwable is CancellationException || buildConnectionContext(type) != context) {
                tracking?.finish("cancelled", mapOf("errorLayer" to "lifecycle", "errorCode" to "CANCELLED"))
                return
            }
            instance.applyReadyState(false)
            // A missing remote space resets the manager's space instead of disconnecting.
            if (throwable is MissingRemoteSpaceException) {
                manager.resetSpace()
                return@onFailure
            }
            tracking?.finish("failure", SpaceTelemetry.errorFields(throwable))
            DplLogger.logError("AccioWork-Runtime", "[AppSpace] space verification failed: $type: $throwable")
            // Other failures mark both links not ready and disconnect the PC.
            instance.disconnect()
        }
    }

    /**
     * Publishes cached counts first, then live ones while the PC is connected; each publish needs
     * the epoch and cache key unchanged.
     */
    private suspend fun fetchMessageCounts(group: String?, target: MutableStateFlow<Map<String, Int>>) {
        if (!isReady("refreshMessageCounts")) return
        val services = AccioWorkServices
        val resolver = services.featureScopeResolver
        val linkType = RcLinkType.PC
        val scope = resolver.resolveDisplayGroupScope(linkType, group, forDisplay = false) ?: return
        val cacheKey = scope.cacheKey ?: return
        val epoch = resolver.currentSpaceEpoch()
        services.featureCoordinator.loadCachedGroupCounts(linkType, group)?.let { counts ->
            publishMessageCounts(target, group, resolver, epoch, linkType, cacheKey, counts)
        }
        if (!isMessageCountCurrent(resolver, epoch, linkType, group, cacheKey) ||
            !AccioWorkRuntime.instance.isLinkConnected(linkType)
        ) return
        SidebarConversationRepo().fetchGroupCounts(linkType, group).onSuccess { counts ->
            publishMessageCounts(target, group, resolver, epoch, linkType, cacheKey, counts)
        }
    }

    private fun isMessageCountCurrent(
        resolver: AiChatLinkResolver,
        epoch: Long,
        linkType: RcLinkType,
        group: String?,
        cacheKey: String?,
    ): Boolean {
        return resolver.currentSpaceEpoch() == epoch &&
            resolver.resolveDisplayGroupScope(linkType, group, forDisplay = false)?.cacheKey == cacheKey
    }

    private fun publishMessageCounts(
        target: MutableStateFlow<Map<String, Int>>,
        group: String?,
        resolver: AiChatLinkResolver,
        epoch: Long,
        linkType: RcLinkType,
        cacheKey: String?,
        counts: Map<String, Int>,
    ) {
        // A changed epoch or scope drops the counts.
        if (!isMessageCountCurrent(resolver, epoch, linkType, group, cacheKey)) return
        val filtered = if (group == null) {
            // Ungrouped counts exclude the filtered PC agent ids.
            counts.filterKeys { it !in pcAgentIds.value }
        } else {
            counts
        }
        target.value = filtered
    }

    // ---------------------------------------------------------------------------
    // Members the runtime and its callers use that no file describes (written from their callers)
    // ---------------------------------------------------------------------------

    /** Told when a lost non-PC link made the runtime fall back to VPS. */
    fun interface VpsDisconnectListener {
        /**
         * Called when a lost non-PC link makes the runtime fall back to VPS.
         */
        fun onVpsDisconnected()
    }

    @Volatile
    var vpsDisconnectListener: VpsDisconnectListener? = null

    /** The lifecycle token of the current connection; when none is held, a fresh one becomes the held one. */
    val authToken: WorkLifecycleToken
        get() = tokenStore.active() ?: tokenStore.newToken().also(tokenStore::store)

    /** A link connected with [token]: it becomes the token the runtime holds. */
    fun saveConnectionToken(token: WorkLifecycleToken) {
        tokenStore.store(token)
    }

    /** The user asked to retry [linkType]: its throttled space check starts over. */
    fun markUserRetry(linkType: RcLinkType) {
        resetLink(this, linkType)
    }

    /** The PC [device] may be used here only when its package region fits this app. */
    fun canSelectDevice(device: RcPcDevice, trigger: String): Boolean =
        checkPcRegionAllowed(device.deviceId, device.packageRegion.orEmpty(), trigger, false, false, false)

    /** Drops [link]'s running space check and its limiter, so its next check runs at once. */
    private fun resetLink(runtime: AccioWorkRuntime, link: RcLinkType) {
        // The running check is cancelled and the limiter removed, so the next check starts at
        // once.
        runtime.linkJobs.remove(link)?.cancel()
        runtime.linkStates.remove(link)
    }

    /** Loads the next page of one agent's, date's or path's conversations into the list; [counts] keeps how many are loaded per key. */
    private suspend fun appendConversationsFor(
        counts: MutableStateFlow<Map<String, Int>>,
        key: String,
        agentId: String?,
        dateKey: String?,
        path: String?,
    ) {
        if (!isReady("loadMoreConversations")) return
        // Example: 45 loaded gives page index 2 (45/20), and the count becomes 45 plus the page's
        // size.
        val loaded = counts.value[key] ?: 0
        val response = pcManager.getConversationList(
            type = "dm",
            pageIndex = loaded / CONVERSATION_PAGE_SIZE,
            pageSize = CONVERSATION_PAGE_SIZE,
            agentId = agentId, excludeFrom = null, path = path, dateKey = dateKey,
            orderBy = "updatedAt",
            order = "desc",
        ).getOrNull() ?: return
        val json = extractJsonArray(response.data?.result, "loadMoreConversations") ?: return
        val page = runCatching { JSON.parseArray(json, ConversationVO::class.java) }.getOrNull().orEmpty()
        // The count grows by the raw page size, even when appendConversations added fewer.
        appendConversations(page)
        counts.value = counts.value + (key to loaded + page.size)
    }

    private suspend fun appendConversationsForAgent(agentId: String) =
        appendConversationsFor(agentConversationCounts, agentId, agentId, null, null)

    private suspend fun appendConversationsForDate(dateKey: String) =
        appendConversationsFor(dateConversationCounts, dateKey, null, dateKey, null)

    private suspend fun appendConversationsForPath(path: String) =
        appendConversationsFor(_pathConversationCounts, path, null, null, path)

    /** The account's space is set up: observers hear which workspace it is in. */
    private fun onAppSpaceBootstrapped(accountId: String) {
        // Only the account that finished bootstrapping publishes.
        if (getCurrentAccountId() == accountId) publishAppSpaceState()
    }

    /** Opens the attempt of a space switch on [link]. */
    private fun startSpaceSwitch(link: RcLinkType, restart: Boolean, trigger: String): SpaceTelemetry.SpaceTelemetryTracker? =
        createSpaceSwitchLog(link, restart, trigger, "")

    /** Ends a switch attempt: success when the VPS reached the binding's space, failure otherwise. */
    private fun SpaceTelemetry.SpaceTelemetryTracker?.finish(binding: PendingSwitch, reached: AppSpaceId?) {
        // Success only when the VPS reached the binding's space.
        this?.finish(if (reached == binding.spaceId) "success" else "failure")
    }

    /** The pending VPS switch task ended (done, failed or cancelled): the VPS link state is recomputed. */
    private fun handlePendingSwitchCompletion(error: Throwable?) {
        mainScope.launch { onLinkStateChanged(RcLinkType.VPS) }
    }

    /** A VPS session is being prepared: the VPS link state is recomputed. */
    private fun handleReady() {
        onLinkStateChanged(RcLinkType.VPS)
    }

    /** ...and the PC space sync the PC link started stops. */
    private fun handleStop() {
        pcSyncJob?.cancel()
        pcSyncJob = null
    }

    /** The VPS session closed: its link state is recomputed and a new session is prepared. */
    private fun handleVpsPrepare() {
        onLinkStateChanged(RcLinkType.VPS)
        vpsManager.connectVps("session_closed")
    }

    /** Shows the conversation list cached for the PC the manager targets, while nothing is shown yet. */
    private fun restoreConversationList() {
        // The cache is restored only while the list is empty.
        if (conversations.value.isEmpty()) pcManager.getTargetDeviceId()?.let { hasCache(it) }
    }

    /** After start-up the PC device list is reloaded, so the restored device's state is current. */
    private suspend fun refreshAfterInit() {
        fetchDevices(false)
    }

    /** The PC became the selected link: a connected PC reloads its session data, otherwise its socket is opened. */
    private fun onPcConnected(trigger: String) {
        logState("pc_link_selected", extra = "trigger=$trigger")
        if (pcManager.getConnectionState().value is WsConnectionState.Connected) refreshSession() else ensureWsConnected()
    }

    /** Before the first device list, the paging and loading flags of the device's home data start over. */
    private fun resetPendingFlows(deviceId: String) {
        logState("reset_pending_flows", extra = "deviceId=$deviceId")
        _bootstrapState.value = AgentsPaging()
        connectionFlags.value = ConnectionFlags()
    }

    /** Space checks still running on any link. */
    private fun pendingLinkCount(): Int = linkJobs.values.count { it.isActive }

    private val spaceInfoLoading = MutableStateFlow(false)

    private fun setSpaceInfoLoading(loading: Boolean) {
        spaceInfoLoading.value = loading
    }

    /** Bootstrap step 5: the home data cached for the last PC is shown before the links reconnect. */
    private fun warmUpRuntime() {
        restoreCachedHomeSnapshot()
    }

    /** The VPS reported a new space snapshot: the sandbox status it last sent is applied again. */
    private fun updateSandboxStatus(snapshot: RemoteSpaceSnapshot) {
        // Reapplies the status only for the VPS's current snapshot.
        if (snapshot == vpsManager.getSpaceSnapshot()) vpsManager.getSandboxStatus()?.let(::onSandboxStatusChanged)
    }

    /** Refreshes the PC devices, then with [probeConsistency] checks the connected PC's space against the app's. */
    private suspend fun updateRegionAlertSelection(probeConsistency: Boolean) {
        fetchDevices(false)
        if (probeConsistency) verifyConnectedPcSpace(true)
    }
}
