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
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sdk.aichat.remote.model.AccioWorkSpaceVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.model.SpaceRole
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.alibaba.fastjson.JSON
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Locale
import unnamed.AgentCatalogState
import unnamed.AgentFilter
import unnamed.AppSpaceCache
import unnamed.AppSpaceManager
import unnamed.AppSpaceState
import unnamed.CatalogItem
import unnamed.ConversationConverter
import unnamed.PendingSpaceSwitch
import unnamed.TokenStore
import unnamed.VpsReadinessChecker
import unnamed.VpsSwitch
import unnamed.WorkLifecycleToken
import unnamed.WorkspaceRuntimeTracker

/**
 * Accio Work 远程工作区入口。
 */
object AccioWorkRuntime {

    const val KEY_LAST_DEVICE_NAME = "last_device_name"
    const val KEY_CONVERSATION_LIST_RAW = "conversation_list_raw_"
    const val AGENT_PAGE_SIZE = 20
    const val CONVERSATION_PAGE_SIZE = 20
    const val GROUP_COUNT_LIMIT = 10
    const val RETRY_DELAY_MS = 5000L
    const val REFRESH_INTERVAL_MS = 60000L

    /** 正在进行中的远端空间快照拉取。 */
    @Volatile
    private var pendingSnapshot: Deferred<Result<RemoteSpaceSnapshot>>? = null

    private var devicesRefreshed = false

    private var pendingSpaceSwitch: PendingSpaceSwitch? = null

    private var deviceRefreshJob: Job? = null

    @Volatile
    private var initialized = false

    private var application: Application? = null

    lateinit var pcManager: RemoteControlManager
    lateinit var transport: RemoteControlTransport
    lateinit var vpsTransport: RemoteControlTransport

    private var sp: SharedPreferences? = null

    private var agentPageIndex = 0
    private var agentLoadedCount = 0
    private var agentsLoadJob: Job? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val backgroundScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate,
    )

    private val tokenStore = TokenStore()
    private val deviceStateManager = AppSpaceCache()

    @Volatile
    private var currentLinkType: RcLinkType

    // ==================== 对外 flow ====================

    private val pcDeviceState: MutableStateFlow<RcPcDevice?>
    private val deviceState: StateFlow<RcPcDevice?>

    private val vpsSandboxState: MutableStateFlow<VpsSandboxStatus?>
    private val sandboxStatus: StateFlow<VpsSandboxStatus?>

    private val agentsState: StateFlow<List<AgentVO>>
    private val agentFlows: Map<RcLinkType, MutableStateFlow<List<AgentVO>>>

    private val agentResultsByLink: Map<RcLinkType, MutableStateFlow<AgentCatalogState>>

    private val agentIdSetState: MutableStateFlow<Set<String>>

    private val connectionStateFlow: StateFlow<ConnectionFlags>

    private val bootstrapStateFlow: MutableStateFlow<AgentsPaging>
    private val spaceState: StateFlow<AgentsPaging>

    private val conversations: MutableStateFlow<List<ConversationVO>>
    private val conversationsState: StateFlow<List<ConversationVO>>

    private val conversationLoadedCounts: StateFlow<Map<String, Int>>

    // ==================== 日期筛选数据 ====================

    /** 按日期分组的数量缓存 */
    private val dateLoadedCounts: MutableStateFlow<Map<String, Int>>

    /** 日期筛选条目总数 */
    private val dateFilterCountsState: StateFlow<Map<String, Int>>

    private val models: MutableStateFlow<List<CatalogItem>>
    private val conversationListFlow: StateFlow<List<CatalogItem>>

    private val readyFlow: StateFlow<Boolean>

    private fun onSandboxStatusChanged(status: VpsSandboxStatus) {
        vpsSandboxState.value = status
        // Readiness is recomputed on the main-immediate scope, right after the new sandbox status
        // is stored, so it sees that status.
        backgroundScope.launch { updateReadyState(isDeviceConnectable()) }
        RemoteEventReporter.reportSandboxStatus(
            status.value,
            vpsRemoteManager().sandboxId,
            vpsRemoteManager().instanceId,
            vpsRemoteManager().sessionId,
        )
    }

    /** 仅团队空间时返回当前团队 id。 */
    val currentTeamId: String?
        get() = currentWorkspace?.takeIf { it.isTeamSpace }?.teamId

    fun agentsStateFlow(): StateFlow<List<AgentVO>> = agentsState

    /**
     * 观察 runtime 是否已完成启动。
     */
    fun isStarted(): Boolean = initialized

    /** 取消正在进行的加载，从第一页重新拉取 agent。 */
    fun reloadAgents(): Job {
        // The old job is cancelled before the counters are reset, so a page still in flight cannot
        // write its index or count over the fresh values.
        agentsLoadJob?.cancel()
        agentPageIndex = 0
        agentLoadedCount = 0
        // A reset load starts at page 0. Keeping the job lets the next reload cancel it.
        return loadAgentsPage(true).also { agentsLoadJob = it }
    }

    fun spaceState(): StateFlow<AgentsPaging> = spaceState

    /**
     * 只有 runtime 已启动，并且底层 WebSocket 已完成握手，才视为已连接。
     */
    fun isLinkConnected(linkType: RcLinkType): Boolean {
        if (!initialized) {
            return false
        }
        if (linkType == RcLinkType.VPS) {
            return isDeviceConnectable()
        }
        val state = AppSpaceManager.bootstrap.value
        if (state.accountId == currentAccountId() && state.isReady && !state.isSwitching && !state.isBlocked &&
            pcRemoteManager().connectionState.value is WsConnectionState.Connected
        ) {
            val snapshot = pcRemoteManager().currentSnapshot
            // The socket can be connected while still carrying a snapshot of another space. The
            // link counts as connected only when that snapshot matches the space chosen in
            // bootstrap.
            if (snapshot?.identity == state.spaceId) {
                return true
            }
        }
        return false
    }

    suspend fun refreshAppSpaceCatalog(accountId: String): Result<AppSpaceState> {
        val before = AppSpaceManager.bootstrap.value
        val result = withContext(Dispatchers.IO) {
            AppSpaceManager.fetchCatalog(accountId)
        }
        // If the account changed while the catalog was being fetched, the result is returned
        // without publishing it or switching spaces, so one account's catalog never drives
        // another's state.
        if (result.isFailure || currentAccountId() != accountId) {
            return result
        }
        val state = result.getOrThrow()
        withContext(Dispatchers.Main.immediate) {
            publishAppSpaceState()
        }
        // 请求的团队空间已不在可用团队中时，回退到个人空间
        val requested = requestedSpaceId()
        if (requested != null) {
            // Only a team space can go stale. A personal space has a null teamId and is never
            // switched away from here.
            val stale = requested.teamId != null && state.teams.none { it.teamId == requested.teamId }
            if (stale) {
                switchAppSpace(accountId, null)
            }
        }
        // Space-scoped data is cleared and the space re-verified only when workspaceEnabled flips.
        // An unchanged flag returns after publishing.
        if (state.workspaceEnabled == before.workspaceEnabled) {
            return result
        }
        clearSpaceScopedData()
        verifySpace(pcRemoteManager().currentSnapshot)
        return result
    }

    fun conversationsStateFlow(): StateFlow<AppSpaceState> = AppSpaceManager.bootstrap

    fun isCurrentSpaceDevice(deviceId: String?): Boolean =
        deviceStateManager.matches(currentAccountId(), deviceId, conversationsStateFlow().value.spaceId)

    fun refreshConversations(force: Boolean = false): Job =
        ioScope.launch { fetchConversations(force) }

    fun appContext(): Context? = application?.applicationContext

    fun isDeviceConnectable(): Boolean {
        if (!initialized) {
            return false
        }
        val state = conversationsStateFlow().value
        val connected = vpsRemoteManager().connectionState.value is WsConnectionState.Connected
        val status = sandboxStatus.value?.value
        val deviceId = vpsRemoteManager().deviceId
        val accountId = state.accountId
        val spaceReady = !accountId.isNullOrBlank() && state.accountId == currentAccountId() &&
            VpsSwitch.isEnabled() && state.isReady && !state.isBlocked
        // 仍有空间选择或快照拉取在进行时，视为解析中
        var resolving = true
        if (requestedSpaceId() == null) {
            val fetch = pendingSnapshot
            if ((fetch == null || !fetch.isActive) && !state.isRestoring) {
                resolving = false
            }
        }
        return VpsReadinessChecker.isConnectable(connected, status, deviceId, spaceReady, resolving)
    }

    fun isReadyState(): StateFlow<Boolean> = readyFlow

    /**
     * Per-account key, for example aliId "42" gives "last_device_id_42".
     */
    fun lastDeviceIdKey(aliId: String): String = "last_device_id_$aliId"

    fun refreshConversationsFullPage(): Job =
        ioScope.launch { fetchConversationsFullPage() }

    fun newLifecycleToken(): WorkLifecycleToken = tokenStore.newToken()

    fun conversationsState(): StateFlow<List<ConversationVO>> = conversationsState

    fun lastDeviceNameKey(aliId: String): String = "last_device_name_$aliId"

    fun refreshDateCounts(): Job = loadGroupCounts("date", dateLoadedCounts)

    private suspend fun adoptInitialPcSpace(snapshot: RemoteSpaceSnapshot): Boolean {
        val linkType = RcLinkType.PC
        val state = conversationsStateFlow().value
        val accountId = currentAccountId() ?: return false
        // Adoption happens once, for the first PC space, and only while bootstrap is waiting for
        // it. A ready, switching or blocked state, or another active link, leaves the selection
        // alone.
        if (state.accountId != accountId || state.isReady || state.isSwitching || state.isBlocked ||
            !state.awaitingInitialSpace || currentLinkType != linkType
        ) {
            return false
        }
        WorkspaceRuntimeTracker.track(linkType.name.lowercase(Locale.ROOT), "adopt_selected", "unconfirmed")
        // The session is captured before the catalog refresh suspends, so it can be compared
        // afterwards.
        val session = linkSession(linkType) ?: return false
        val teamId = snapshot.identity.teamId
        // 快照所属团队不在当前目录中时，先刷新目录再确认
        if (teamId != null && state.teams.none { it.teamId == snapshot.identity.teamId }) {
            // A failed catalog refresh abandons adoption rather than adopting a team the catalog
            // cannot confirm.
            if (refreshAppSpaceCatalog(accountId).isFailure) {
                return false
            }
        }
        val manager = pcRemoteManager()
        // Everything is checked again after the suspension. The account, session, link, snapshot
        // or socket may have changed meanwhile, and adopting then would bind a stale snapshot.
        if (currentAccountId() == accountId && linkSession(linkType) == session && currentLinkType == linkType &&
            snapshot == manager.currentSnapshot && manager.connectionState.value is WsConnectionState.Connected
        ) {
            return AppSpaceManager.adoptSpace(accountId, snapshot.identity, true)
        }
        return false
    }

    fun deviceStateFlow(): StateFlow<RcPcDevice?> = deviceState

    fun lastDevicePackageRegionKey(aliId: String): String = "last_device_package_region_$aliId"

    fun refreshDeviceSettings(): Job =
        ioScope.launch { fetchDeviceSettings() }

    fun agentCatalogStateFor(linkType: RcLinkType): StateFlow<AgentCatalogState> =
        agentResultsByLink.getValue(linkType).asStateFlow()

    val currentWorkspace: AccioWorkSpaceVO?
        get() {
            val spaceState = AppSpaceManager.bootstrap.value
            // Returns null when there is no account or the bootstrap is not ready. A team missing
            // from the catalog yields a null team name and role.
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

    fun dateFilterCountsState(): StateFlow<Map<String, Int>> = dateFilterCountsState

    fun loadAgentsPage(reset: Boolean): Job =
        ioScope.launch { fetchAgentsPage(reset) }

    /** 把新会话并入列表并写入缓存，返回新增条数。 */
    private fun appendConversations(items: List<ConversationVO>): Int {
        // Returns 0 when nothing is new: empty input, every item filtered out, or every id already
        // listed.
        if (items.isEmpty()) {
            return 0
        }
        val filtered = AgentFilter.filter(ConversationConverter.convert(items), agentIdSetState.value)
        if (filtered.isEmpty()) {
            return 0
        }
        // Duplicates are dropped by id. An existing entry is kept as it is and never replaced by
        // the incoming copy.
        val knownIds = conversations.value.map { it.id }.toSet()
        val added = filtered.filter { it.id !in knownIds }
        if (added.isEmpty()) {
            return 0
        }
        // The whole list is re-sorted newest-first by updateTime, so appended pages can interleave
        // with earlier ones.
        val merged = (conversations.value + added).sortedByDescending { it.updateTime }
        conversations.value = merged
        // The cache is keyed by the PC device id, falling back to the manager's device id when no
        // device state is set yet.
        val cacheKey = pcDeviceState.value?.deviceId?.toString() ?: pcRemoteManager().deviceId
        val raw = JSON.toJSONString(merged)
        // The full merged list is written, not just the new items, so the cache always mirrors the
        // in-memory list.
        saveConversationCache(cacheKey, raw)
        return added.size
    }
}
