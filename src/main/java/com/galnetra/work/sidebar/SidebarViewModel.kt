/*
 * Drives the sidebar's conversation list. Per-link state lives in StateFlows: the link, the
 * grouping mode, the loaded conversations, per-group server counts, and the
 * collapsed/expanded/loading sets. A combine in observeAndBuild turns any change into rebuildList,
 * which gives a snapshot to SidebarRowBuilder and publishes the rows as LiveData. Conversations
 * enter through setConversations, filled first from the repo's memory snapshot, then from disk
 * cache, then from the network. Async paths capture the (scopeId, spaceEpoch) context, and often
 * the link or generation, before suspending, and drop results if these changed; a context change
 * resets everything, while a link switch restores that link's cached counts.
 */
package com.galnetra.work.sidebar

import android.alibaba.member.base.MemberInterface
import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.galnetra.android.app.R
import com.galnetra.work.feature.FeatureKind
import com.galnetra.work.home.HomeSelectionRecorder
import com.galnetra.work.home.adapter.AccioWorkHomeAdapter
import com.galnetra.work.home.model.SidebarGroupBy
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.runtime.vo.ConversationVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.store.PermissionRequestStore
import com.galnetra.work.sdk.aichat.store.StreamingStateStore
import com.galnetra.work.session.AccioWorkServices
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import unnamed.AccountHolder
import unnamed.ConversationListSanitizer
import unnamed.ConversationStateStore
import unnamed.ConversationStore
import com.galnetra.work.sidebar.ConversationTitleBus
import unnamed.DateBucket
import unnamed.PcBindingStore
import unnamed.SidebarManager
import unnamed.TitleFrameLinkResolver

/**
 * 侧栏页（会话列表）的 ViewModel。
 */
class SidebarViewModel(app: Application) : AndroidViewModel(app) {

    // 单调递增的状态代号：异步结果回写前比对，代号已变即丢弃旧结果。
    internal var generation: Long = 0L

    // 上次解析到的 (scopeId, spaceEpoch)，变化时重置全部状态。
    private var lastContext: Pair<String, Long>? = null

    /**
     * Every memory snapshot, disk-cache read and network page in this class comes from this repo,
     * keyed by link.
     */
    internal val repo: SidebarConversationRepo = SidebarConversationRepo()
    /**
     * Called only from rebuildList, with one build method per grouping mode.
     */
    private val listBuilder = SidebarRowBuilder(app)
    /**
     * Only buildProjectRows receives this; it is reset on grouping, link and context changes so
     * ordering from an earlier list is not reused.
     */
    private val sortCache = SidebarRowBuilder.SortState()
    /**
     * Holds the group-by mode per link under keys built by groupByPrefKey.
     */
    private val prefs = app.getSharedPreferences(PIN_PREFS_NAME, Context.MODE_PRIVATE)

    // ---------- scope ----------
    private val exceptionHandler = CoroutineExceptionHandler { _, _ -> }
    /**
     * Main.immediate keeps every flow write and rebuild on the main thread, and launched blocks
     * run inline until their first suspension. SupervisorJob stops one failed child from
     * cancelling its siblings, and the handler swallows uncaught exceptions. This member shadows
     * the AndroidViewModel extension of the same name, so it must be cancelled by hand in
     * onCleared.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob() + exceptionHandler)

    // ---------- flows ----------
    val linkFlow = MutableStateFlow(AccioWorkServices.sessionGateway.selectedLinkTypeState.value)
    /**
     * Read from prefs for the same link linkFlow starts with; init then runs ensureDefaultGroupBy
     * in case the stored mode is not allowed for that link.
     */
    val groupByFlow = MutableStateFlow(loadGroupBy(AccioWorkServices.sessionGateway.selectedLinkTypeState.value))
    /**
     * Conversations of linkFlow's link. Written by setConversations, resetState and
     * removeConversation.
     */
    internal val conversationsFlow = MutableStateFlow<List<ConversationVO>>(emptyList())
    /**
     * Server counts per agent id. When empty, rebuildList counts the local conversations instead.
     */
    private val agentCountsFlow = MutableStateFlow<Map<String, Int>>(emptyMap())
    private val projectCountsFlow = MutableStateFlow<Map<String, Int>>(emptyMap())
    /**
     * Keyed by DateBucket keys, which are the same keys toggleGroupCollapsed and loadMoreForDate
     * compute from updatedAt.
     */
    private val dateCountsFlow = MutableStateFlow<Map<String, Int>>(emptyMap())
    // per-link 的 count cache，link 切换时恢复该 link 上次结果。
    private val agentCountsByLink = mutableMapOf<RcLinkType, Map<String, Int>>()
    /**
     * Written by refreshGroupCounts and decrementCountsFor, read back in switchLink, and cleared
     * for every link by resetState.
     */
    private val projectCountsByLink = mutableMapOf<RcLinkType, Map<String, Int>>()
    private val dateCountsByLink = mutableMapOf<RcLinkType, Map<String, Int>>()

    /**
     * Part of the combine, so a selection change in ConversationStore rebuilds the rows.
     */
    private val selectedIdsFlow: StateFlow<Set<String>> = ConversationStore.selectedIds()
    /**
     * Groups the user collapsed; shouldShowGroup returns false for any key in here.
     */
    private val collapsedFlow = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Groups opened while not fully loaded (loaded < total). They stay visible even with zero
     * loaded items while their page is fetched.
     */
    private val expandedGroupsFlow = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Passed to the row builders. In this class it is only ever emptied or has keys removed.
     */
    private val pendingCountsFlow = MutableStateFlow<Map<String, Int>>(emptyMap())
    /**
     * Group keys with a load-more in flight. A key is added before the launch and removed in
     * finally.
     */
    internal val loadingGroupsFlow = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Conversation ids that have a pending permission request.
     */
    private val observedIdsFlow = MutableStateFlow<Set<String>>(emptySet())
    // 最近删除的会话 id：刷新结果中过滤掉，防止已删会话复活；超过上限丢最旧。
    private val recentlyRemovedIds = LinkedHashSet<String>()

    /**
     * Assigned with value in rebuildList, which only runs on the main thread here, as setValue
     * requires.
     */
    private val rowItemsFlow = MutableLiveData<List<AccioWorkHomeAdapter.RowItem>>(emptyList())
    val rowItems: LiveData<List<AccioWorkHomeAdapter.RowItem>> = rowItemsFlow

    /**
     * Last computePinEnabled result, so refreshPinState can rebuild only when the value really
     * flips. rebuildList also rewrites it.
     */
    private var pinEnabled: Boolean = computePinEnabled()

    private val _scrollTarget = MutableLiveData<Int?>()
    val scrollTarget: LiveData<Int?> = _scrollTarget
    fun clearScrollTarget() { _scrollTarget.value = null }

    /**
     * Maps each permission request to its conversation id, and duplicates collapse in the set. It
     * is registered with observeForever because a ViewModel has no LifecycleOwner, so onCleared
     * must remove it.
     */
    private val observedIdsObserver = Observer<List<PermissionRequestStore.PermissionRequest>> { list ->
        observedIdsFlow.value = list.map { it.conversationId }.toSet()
    }

    // ---------- conversation title observers ----------
    private val titleObservers = mutableMapOf<String, Observer<String?>>()

    // 正在按标题变更刷新的 link，避免同一 link 重复并发刷新。
    private val refreshingTitleLinks = LinkedHashSet<RcLinkType>()

    internal val accioWorkRuntime: AccioWorkRuntime get() = AccioWorkRuntime

    /**
     * Order matters: ensureDefaultGroupBy fixes a disallowed mode (PROJECT on VPS) before
     * observeAndBuild starts the combine, so the first build already uses a valid mode.
     */
    init {
        PermissionRequestStore.requestsLive().observeForever(observedIdsObserver)
        ensureDefaultGroupBy(linkFlow.value)
        observeAndBuild()
    }

    /** 上下文 (scopeId, spaceEpoch) 变化时重置所有状态。 */
    private fun invalidateIfChanged(link: RcLinkType) {
        // A null context counts as a value. Going from a real context to null also resets, and the
        // first non-null context after start resets too.
        val newCtx = resolveContext(link)
        if (lastContext == newCtx) return
        resetState()
        // Assigned after resetState because resetState sets lastContext back to null.
        lastContext = newCtx
    }

    /**
     * Returns null when the link has no display scope for conversations; callers treat that as "do
     * nothing". Pairs compare by value, so ("s", 3) against ("s", 4) after an epoch change counts
     * as a new context.
     */
    internal fun resolveContext(link: RcLinkType): Pair<String, Long>? {
        val resolver = AccioWorkServices.featureScopeResolver
        val scope = resolver.resolveDisplayFeatureScope(link, FeatureKind.CONVERSATION) ?: return null
        return scope.scopeKey to resolver.currentSpaceEpoch()
    }

    /** 重置所有状态（link / 上下文变化时用）。 */
    fun resetState() {
        // Makes pending restoreDiskCache and initial-fetch work, which captured the old
        // generation, drop their results.
        generation++
        lastContext = null
        removeAllTitleObservers()
        conversationsFlow.value = emptyList()
        agentCountsFlow.value = emptyMap()
        projectCountsFlow.value = emptyMap()
        dateCountsFlow.value = emptyMap()
        // Clears the cached counts of every link, not only the current one.
        agentCountsByLink.clear()
        projectCountsByLink.clear()
        dateCountsByLink.clear()
        collapsedFlow.value = emptySet()
        pendingCountsFlow.value = emptyMap()
        expandedGroupsFlow.value = emptySet()
        loadingGroupsFlow.value = emptySet()
        observedIdsFlow.value = emptySet()
        sortCache.reset()
        // Publishes the emptied rows synchronously instead of waiting for the combine collector.
        rebuildList()
    }

    /**
     * For example "sidebar_group_by_PC" or "sidebar_group_by_VPS", so each link remembers its own
     * mode.
     */
    private fun groupByPrefKey(link: RcLinkType): String = "${GROUP_BY_PREF_KEY}_${link.name}"

    private fun persistGroupBy(link: RcLinkType, mode: SidebarGroupBy) {
        // apply commits to memory at once and writes the file in the background.
        prefs.edit().putString(groupByPrefKey(link), mode.key).apply()
    }

    /**
     * Passes null when nothing is stored; how null maps to a mode is up to fromKey.
     */
    private fun loadGroupBy(link: RcLinkType): SidebarGroupBy =
        SidebarGroupBy.fromKey(prefs.getString(groupByPrefKey(link), null))

    /**
     * Checks the mode currently in groupByFlow, not the stored one. The only pair isModeAllowed
     * rejects is VPS with PROJECT, which falls back to DATE and persists it.
     */
    private fun ensureDefaultGroupBy(link: RcLinkType) {
        if (isModeAllowed(link, groupByFlow.value)) return
        groupByFlow.value = SidebarGroupBy.DATE
        persistGroupBy(link, SidebarGroupBy.DATE)
    }

    /** 切换分组模式 */
    fun setGroupBy(mode: SidebarGroupBy) {
        // Reselecting the same mode returns early so collapse and expand state survive.
        if (groupByFlow.value == mode) return
        groupByFlow.value = mode
        persistGroupBy(linkFlow.value, mode)
        // Group keys differ per mode (agent ids, paths, date buckets), so the old mode's
        // collapsed, pending and expanded keys would not match the new groups.
        collapsedFlow.value = emptySet()
        pendingCountsFlow.value = emptyMap()
        expandedGroupsFlow.value = emptySet()
        sortCache.reset()
        // Fetches counts for the new mode from the network. DATE also reloads the conversation
        // list in its date-grouped form.
        refreshGroupCounts()
        if (mode == SidebarGroupBy.DATE) {
            loadDateGroupingConversations()
        }
        rebuildList()
    }

    /** 用户主动刷新：先同步 pin 状态，再刷新当前 link。 */
    /** Reloads the list of the link the tab bar shows. */
    fun reloadForCurrentLink() = performRefresh(linkFlow.value)

    /**
     * Updates the pin state first, so a flip rebuilds the rows before the refresh starts.
     */
    fun refreshAll() {
        refreshPinState()
        performRefresh(linkFlow.value)
    }

    /** 仅在 pinEnabled 值真切换时 rebuild list */
    internal fun refreshPinState() {
        // For example, when the VPS sandbox goes inactive while VPS is shown, this turns false and
        // the rows are rebuilt once.
        val new = computePinEnabled()
        if (pinEnabled != new) {
            pinEnabled = new
            rebuildList()
        }
    }

    /**
     * Records the home selection, disconnects the current link, removes the agent from the gateway
     * (failures ignored), then bootstraps the link with that agent in a coroutine.
     */
    fun selectAgentForHome(agentId: String) {
        if (agentId.isBlank()) return
        ensureLinkReadyForAgent()
        val gw = AccioWorkServices.sessionGateway
        gw.disconnect(linkFlow.value)
        runCatching { gw.removeAgent(linkFlow.value, agentId) }
        viewModelScope.launch { AccioWorkServices.sessionGateway.bootstrap(linkFlow.value, agentId) }
    }

    fun ensureLinkReadyForAgent() {
        // The device's stableKey is kept only if the binding belongs to the signed-in user and is
        // bound, not expired and not suspended; otherwise null is recorded.
        val userId = AccountHolder.current().userId
        val binding = PcBindingStore.state.value
        var stableKey: String? = binding.device.stableKey
        if (userId == null || userId != binding.ownerId || !binding.isBound || binding.isExpired || binding.isSuspended) {
            stableKey = null
        }
        // For example "vps", "pc:<pcId>", or "pc:unselected" when the gateway has no PC id.
        val scopeKey = if (linkFlow.value == RcLinkType.VPS) {
            "vps"
        } else {
            "pc:" + (AccioWorkServices.sessionGateway.getPcId(linkFlow.value) ?: "unselected")
        }
        HomeSelectionRecorder(getApplication<Application>()).record(userId, scopeKey, stableKey)
    }

    // ---------- conversation title change observers ----------

    /** 注册单条会话的标题监听：标题非空且与列表中不同时按标题刷新会话列表。 */
    private fun observeConversationTitle(cid: String) {
        // Null or blank titles are ignored, and so is a title equal to the listed name. A
        // conversation missing from the list has a null current name, so its non-blank title
        // always triggers a refresh.
        val observer = Observer<String?> { title ->
            val trimmed = title?.trim() ?: ""
            if (trimmed.isEmpty()) return@Observer
            val current = conversationsFlow.value.firstOrNull { it.id == cid }
            if (current?.name == trimmed) return@Observer
            refreshConversationListOnTitle(cid)
        }
        // Kept so the same observer instance can be removed later. syncTitleObservers registers
        // only ids not already in this map, so no id gets two observers.
        titleObservers[cid] = observer
        ConversationStateStore.getTitleLiveData(cid).observeForever(observer)
    }

    private fun removeTitleObserver(cid: String) {
        // Unknown ids are a no-op.
        val observer = titleObservers.remove(cid) ?: return
        ConversationStateStore.getTitleLiveData(cid).removeObserver(observer)
    }

    private fun removeAllTitleObservers() {
        // Iterates over a copy because removeTitleObserver removes entries from the map being
        // walked.
        titleObservers.keys.toList().forEach { removeTitleObserver(it) }
    }

    /** 让标题监听与当前列表中的会话 id 保持一致。 */
    internal fun syncTitleObservers(items: List<ConversationVO>) {
        // Blank ids are skipped and duplicates collapse. For example, observers {a, b} and list
        // ids {b, c} remove a and add c.
        val ids = items.mapNotNull { vo -> vo.id.takeUnless { it.isBlank() } }.toSet()
        (titleObservers.keys - ids).forEach { removeTitleObserver(it) }
        ids.filter { !titleObservers.containsKey(it) }.forEach { observeConversationTitle(it) }
    }

    /**
     * Removes every observeForever registration and cancels the custom scope, since neither is
     * tied to a lifecycle.
     */
    override fun onCleared() {
        super.onCleared()
        PermissionRequestStore.requestsLive().removeObserver(observedIdsObserver)
        removeAllTitleObservers()
        viewModelScope.cancel()
    }

    // ---------- refresh entry points ----------

    /** 用内存快照填充列表，为空时再尝试磁盘缓存，并刷新本地分组计数。 */
    fun loadCachedConversations() {
        val link = linkFlow.value
        invalidateIfChanged(link)
        val cached = repo.getCachedConversations(link)
        // The memory snapshot is used only if the list is still empty, so it never overwrites a
        // list that is already showing.
        if (cached != null && conversationsFlow.value.isEmpty()) {
            setConversations(cached)
        }
        if (conversationsFlow.value.isEmpty()) {
            restoreDiskCache(link)
        }
        // Counts come only from what the repo can give without the network.
        refreshGroupCounts(false)
    }

    private fun restoreDiskCache(lt: RcLinkType) {
        // Bails out when the list is non-empty, no context exists, or no user id is available.
        if (conversationsFlow.value.isNotEmpty()) return
        val callCtx = resolveContext(lt) ?: return
        val startGeneration = generation
        val userId = MemberInterface.getInstance().getAliId()
        if (userId == null || userId.isBlank()) return
        viewModelScope.launch {
            val cached = runCatching { repo.loadConversationsFromCache(lt) }.getOrNull() ?: return@launch
            // The result is dropped if a reset or any setConversations bumped generation, the link
            // changed, or the context moved on while reading disk.
            if (generation != startGeneration || linkFlow.value != lt || resolveContext(lt) != callCtx) return@launch
            // A network or snapshot list that arrived meanwhile wins over the disk copy.
            if (conversationsFlow.value.isNotEmpty()) return@launch
            setConversations(cached)
        }
    }

    /**
     * Unlike loadCachedConversations, this applies the memory snapshot even over a non-empty list.
     * Offline links stop after the disk cache and local counts; connected links also refresh
     * agents, conversations and network counts.
     */
    internal fun performRefresh(lt: RcLinkType) {
        invalidateIfChanged(lt)
        val snapshot = repo.getCachedConversations(lt)
        if (snapshot != null) {
            setConversations(snapshot)
        }
        if (!isConnected(lt)) {
            restoreDiskCache(lt)
            refreshGroupCounts(false)
            return
        }
        // Agent refresh failures are ignored, and the agents flow feeds rebuildList through
        // observeAndBuild.
        viewModelScope.launch { runCatching { AccioWorkRuntime.refreshAgents(lt) } }
        viewModelScope.launch { refreshConversationsForCurrentGroup(lt) }
        refreshGroupCounts()
    }

    @JvmOverloads
    fun refreshGroupCounts(allowNetwork: Boolean = true) {
        val link = linkFlow.value
        val callCtx = resolveContext(link) ?: return
        val mode = groupByFlow.value
        // AGENT sends no group field, DATE sends "date" and PROJECT sends "path". The cache and
        // flow chosen here are the ones the result is written to.
        val (groupField, cache, countsFlow) = when (mode) {
            SidebarGroupBy.AGENT -> Triple(null, agentCountsByLink, agentCountsFlow)
            SidebarGroupBy.DATE -> Triple("date", dateCountsByLink, dateCountsFlow)
            SidebarGroupBy.PROJECT -> Triple("path", projectCountsByLink, projectCountsFlow)
        }
        viewModelScope.launch {
            // getOrThrow inside runCatching turns both a thrown exception and a failed Result into
            // null, which skips the update.
            val counts = runCatching { repo.fetchGroupCounts(link, groupField, allowNetwork).getOrThrow() }.getOrNull()
                ?: return@launch
            // Dropped if the context changed or the user switched mode meanwhile, so a DATE result
            // does not arrive after AGENT was chosen.
            if (resolveContext(link) != callCtx || groupByFlow.value != mode) return@launch
            // The cache is updated even if the link changed, so switching back restores these
            // counts. The visible flow is written only while the link is still shown.
            cache[link] = counts
            if (linkFlow.value == link) {
                countsFlow.value = counts
            }
        }
    }

    /** 提取指定 link 内存快照中的 conversation id 集合。 */
    internal fun collectConversationIds(link: RcLinkType): Set<String> {
        val items = repo.getCachedConversations(link)
        return items?.map { it.id }?.toSet() ?: emptySet()
    }

    /**
     * Returns true only when the gateway's selected link differed and a switch was made.
     */
    fun syncSelectedLink(): Boolean {
        val real = AccioWorkServices.sessionGateway.selectedLinkTypeState.value
        if (linkFlow.value == real) return false
        switchLink(real)
        return true
    }

    fun switchLink(target: RcLinkType) {
        if (linkFlow.value == target) return
        // Set first so in-flight callbacks that compare linkFlow.value to their captured link drop
        // their results.
        linkFlow.value = target
        groupByFlow.value = loadGroupBy(target)
        ensureDefaultGroupBy(target)
        collapsedFlow.value = emptySet()
        pendingCountsFlow.value = emptyMap()
        expandedGroupsFlow.value = emptySet()
        loadingGroupsFlow.value = emptySet()
        sortCache.reset()
        // An empty list is used when the target has no snapshot, so the previous link's
        // conversations are never shown under the new tab.
        setConversations(repo.getCachedConversations(target) ?: emptyList())
        // link 间计数隔离：恢复该 link 上次缓存。
        agentCountsFlow.value = agentCountsByLink[target] ?: emptyMap()
        projectCountsFlow.value = projectCountsByLink[target] ?: emptyMap()
        dateCountsFlow.value = dateCountsByLink[target] ?: emptyMap()
        refreshPinState()
        performRefresh(target)
    }

    /** 判断指定 link 的会话列表是否非空（来自内存快照）。 */
    fun hasConversations(link: RcLinkType): Boolean {
        val items = repo.getCachedConversations(link)
        return !items.isNullOrEmpty()
    }

    // ---------- 构建 rowItems ----------

    internal fun rebuildList() {
        val link = linkFlow.value
        val allAgents = accioWorkRuntime.getAgentsFlowFor(link).value
        val agentMap = allAgents.associateBy { it.id }
        val conversations = conversationsFlow.value
        val statuses = StreamingStateStore.statuses.value
        val observedIds = observedIdsFlow.value
        val selectedIds = selectedIdsFlow.value
        val collapsed = collapsedFlow.value
        val expanded = expandedGroupsFlow.value
        val pendingCounts = pendingCountsFlow.value
        val loading = loadingGroupsFlow.value
        val enabled = computePinEnabled()
        pinEnabled = enabled
        val rows = when (groupByFlow.value) {
            SidebarGroupBy.AGENT -> {
                // For example, local conversations with agents a, a, b give {a: 2, b: 1} when no
                // server counts exist.
                val groupMap = agentCountsFlow.value.ifEmpty {
                    // 无服务端计数时按本地会话聚合
                    conversations.groupBy { it.agentId }.mapValues { (_, list) -> list.size }
                }
                // Only the AGENT and PROJECT builders receive the pin flag, only PROJECT gets
                // sortCache, and DATE and PROJECT get the agent lookup map.
                listBuilder.buildAgentRows(
                    allAgents, conversations, groupMap, selectedIds, collapsed, expanded,
                    observedIds, statuses, pendingCounts, loading, enabled,
                )
            }
            SidebarGroupBy.DATE -> listBuilder.buildDateRows(
                conversations, dateCountsFlow.value, selectedIds, collapsed, expanded,
                observedIds, statuses, pendingCounts, agentMap, loading,
            )
            SidebarGroupBy.PROJECT -> listBuilder.buildProjectRows(
                conversations, projectCountsFlow.value, selectedIds, collapsed, expanded,
                observedIds, statuses, pendingCounts, agentMap, loading, sortCache, enabled,
            )
        }
        rowItemsFlow.value = rows
    }

    // ---------- agent actions ----------

    fun addAgent(agentId: String): String {
        // Removes the agent from the gateway for the current link, ignoring failures, and returns
        // the link's title. A blank id skips the removal.
        val lt = linkFlow.value
        if (agentId.isNotBlank()) {
            runCatching { AccioWorkServices.sessionGateway.removeAgent(lt, agentId) }
        }
        return getLinkTitle()
    }

    /**
     * Also stores the current link type for the conversation in ConversationStateStore before
     * returning the link title; both calls ignore failures.
     */
    fun openConversation(conversation: ConversationVO): String {
        val lt = linkFlow.value
        if (conversation.agentId.isNotBlank()) {
            runCatching { AccioWorkServices.sessionGateway.removeAgent(lt, conversation.agentId) }
        }
        runCatching { ConversationStateStore.setLinkType(conversation.id, lt) }
        return getLinkTitle()
    }

    /**
     * Returns null when the link has no agents or every agent has status "uninstalled".
     */
    fun firstInstalledAgentId(): String? =
        accioWorkRuntime.getAgentsFlowFor(linkFlow.value).value.firstOrNull { it.status != "uninstalled" }?.id

    fun findAgent(agentId: String): AgentVO? =
        accioWorkRuntime.getAgentsFlowFor(linkFlow.value).value.firstOrNull { it.id == agentId }

    // ---------- 分组 ----------

    fun toggleGroupCollapsed(groupKey: String) {
        val gm = groupByFlow.value
        // AGENT and PROJECT share the decision logic and differ only in how loaded and total are
        // counted.
        if (gm == SidebarGroupBy.AGENT || gm == SidebarGroupBy.PROJECT) {
            val current = conversationsFlow.value
            val loaded: Int
            val total: Int
            if (gm == SidebarGroupBy.AGENT) {
                loaded = current.count { it.agentId == groupKey }
                total = agentCountsFlow.value[groupKey] ?: 0
            } else {
                // Conversations with a blank path are grouped under NONE_PATH_KEY, so "__none__"
                // is the key for them.
                loaded = current.count { (if (it.path.isBlank()) NONE_PATH_KEY else it.path) == groupKey }
                total = projectCountsFlow.value[groupKey] ?: 0
            }
            // shouldShowGroup true means the group is visible now, so the tap collapses it and
            // drops its expanded and pending state.
            if (shouldShowGroup(groupKey, loaded, total, collapsedFlow.value, expandedGroupsFlow.value)) {
                collapsedFlow.value = collapsedFlow.value + groupKey
                expandedGroupsFlow.value = expandedGroupsFlow.value - groupKey
                if (pendingCountsFlow.value.containsKey(groupKey)) {
                    pendingCountsFlow.value = pendingCountsFlow.value - groupKey
                }
            } else {
                collapsedFlow.value = collapsedFlow.value - groupKey
                // A network page is fetched only when the server count says more exist; a group
                // missing from the counts has total 0 and never loads.
                if (loaded < total) {
                    val lt = linkFlow.value
                    expandedGroupsFlow.value = expandedGroupsFlow.value + groupKey
                    loadingGroupsFlow.value = loadingGroupsFlow.value + groupKey
                    viewModelScope.launch {
                        try {
                            // Page index is loaded items divided by page size. For example, 20
                            // loaded gives page 1, and 25 loaded also gives page 1.
                            if (gm == SidebarGroupBy.AGENT) loadMoreForAgent(groupKey, loaded / AGENT_PAGE_SIZE)
                            else loadMoreForPath(groupKey)
                        } finally {
                            // Cleared only if the link is unchanged; switchLink has already
                            // emptied loadingGroupsFlow for the new link.
                            if (linkFlow.value == lt) {
                                loadingGroupsFlow.value = loadingGroupsFlow.value - groupKey
                            }
                        }
                    }
                }
            }
            return
        }
        if (gm == SidebarGroupBy.DATE) {
            val loaded = conversationsFlow.value.count { DateBucket.fromTimestamp(it.updatedAt).key == groupKey }
            // Here a missing count defaults to the loaded number, so an uncounted date group never
            // starts a load. preloadForShowMore defaults to 0 instead.
            val total = dateCountsFlow.value[groupKey] ?: loaded
            if (shouldShowGroup(groupKey, loaded, total, collapsedFlow.value, expandedGroupsFlow.value)) {
                collapsedFlow.value = collapsedFlow.value + groupKey
                expandedGroupsFlow.value = expandedGroupsFlow.value - groupKey
                if (pendingCountsFlow.value.containsKey(groupKey)) {
                    pendingCountsFlow.value = pendingCountsFlow.value - groupKey
                }
            } else {
                collapsedFlow.value = collapsedFlow.value - groupKey
                if (loaded < total) {
                    val lt = linkFlow.value
                    expandedGroupsFlow.value = expandedGroupsFlow.value + groupKey
                    loadingGroupsFlow.value = loadingGroupsFlow.value + groupKey
                    viewModelScope.launch {
                        try {
                            loadMoreForDate(groupKey)
                        } finally {
                            if (linkFlow.value == lt) {
                                loadingGroupsFlow.value = loadingGroupsFlow.value - groupKey
                            }
                        }
                    }
                }
            }
            return
        }
        val collapsed = collapsedFlow.value
        collapsedFlow.value = if (groupKey !in collapsed) collapsed + groupKey else collapsed - groupKey
    }

    /** Show less 只收起不刷新；Show more 时预加载该分组下一页。 */
    fun onShowMoreToggle(groupKey: String, isShowLess: Boolean) {
        // Show less has nothing to fetch.
        if (isShowLess) return
        preloadForShowMore(groupKey)
    }

    private fun preloadForShowMore(groupKey: String) {
        val gm = groupByFlow.value
        val current = conversationsFlow.value
        val lt = linkFlow.value
        when (gm) {
            SidebarGroupBy.AGENT -> {
                val agentConvs = current.filter { it.agentId == groupKey }
                val total = agentCountsFlow.value[groupKey] ?: 0
                // No page is fetched once the loaded items reach the server count.
                if (agentConvs.size >= total) return
                preloadShowMoreLoading(groupKey, lt) { loadMoreForAgent(it, agentConvs.size / AGENT_PAGE_SIZE) }
            }
            SidebarGroupBy.DATE -> {
                val loaded = current.count { DateBucket.fromTimestamp(it.updatedAt).key == groupKey }
                val total = dateCountsFlow.value[groupKey] ?: 0
                if (loaded >= total) return
                preloadShowMoreLoading(groupKey, lt) { loadMoreForDate(it) }
            }
            SidebarGroupBy.PROJECT -> {
                val loaded = current.count { (if (it.path.isBlank()) NONE_PATH_KEY else it.path) == groupKey }
                val total = projectCountsFlow.value[groupKey] ?: 0
                if (loaded >= total) return
                preloadShowMoreLoading(groupKey, lt) { loadMoreForPath(it) }
            }
        }
    }

    private fun preloadShowMoreLoading(
        groupKey: String,
        lt: RcLinkType,
        action: suspend (String) -> Unit,
    ) {
        // Marked loading before the launch, so the rows show it in the same rebuild cycle.
        loadingGroupsFlow.value = loadingGroupsFlow.value + groupKey
        viewModelScope.launch {
            try {
                action(groupKey)
            } finally {
                if (linkFlow.value == lt) {
                    loadingGroupsFlow.value = loadingGroupsFlow.value - groupKey
                }
            }
        }
    }

    /**
     * The context is captured before the fetch and checked after it, so a page for an old scope or
     * epoch is discarded. Success appends the page; an exception or a failed Result calls
     * onLoadComplete.
     */
    internal suspend fun loadMoreForAgent(agentId: String, pageIndex: Int) {
        val lt = linkFlow.value
        val callCtx = resolveContext(lt) ?: return
        val result = runCatching {
            repo.fetchMoreForAgent(lt, agentId, pageIndex)
        }.getOrNull()
        if (resolveContext(lt) != callCtx) return
        result?.onSuccess { appendConversations(it, lt) }
        if (result == null || result.isFailure) onLoadComplete()
    }

    /** 按日期分组继续加载当前日期组的下一页。 */
    private suspend fun loadMoreForDate(dateKey: String) {
        val lt = linkFlow.value
        val callCtx = resolveContext(lt) ?: return
        val currentSize = conversationsFlow.value.count {
            DateBucket.fromTimestamp(it.updatedAt).key == dateKey
        }
        // For example, 45 conversations already in this date bucket give page 2 with PAGE_SIZE 20.
        val pageIndex = currentSize / PAGE_SIZE
        val result = runCatching {
            repo.fetchMoreForDate(lt, dateKey, pageIndex)
        }.getOrNull()
        if (resolveContext(lt) != callCtx) return
        result?.onSuccess { appendConversations(it, lt) }
        if (result == null || result.isFailure) onLoadComplete()
    }

    /** 按路径分组继续加载当前已加载条数之后的下一页。 */
    internal suspend fun loadMoreForPath(path: String) {
        val lt = linkFlow.value
        val callCtx = resolveContext(lt) ?: return
        // A blank path is counted under NONE_PATH_KEY, but the raw path is what is sent to the
        // repo.
        val key = if (path.isBlank()) NONE_PATH_KEY else path
        val currentSize = conversationsFlow.value.count {
            (if (it.path.isBlank()) NONE_PATH_KEY else it.path) == key
        }
        val pageIndex = currentSize / PAGE_SIZE
        val result = runCatching {
            repo.fetchMoreForPath(lt, path, pageIndex)
        }.getOrNull()
        if (resolveContext(lt) != callCtx) return
        result?.onSuccess { appendConversations(it, lt) }
        if (result == null || result.isFailure) onLoadComplete()
    }

    /** 加载决策：loaded=已加载条数，total=分组总数，expIncomplete=已展开但未加载完的分组。 */
    private fun shouldShowGroup(groupKey: String, loaded: Int, total: Int, collapsed: Set<String>, expIncomplete: Set<String>): Boolean {
        // Cases: collapsed gives false; any loaded item gives true; with none loaded it is true
        // only if total is 0 or the group is in the expanded-while-incomplete set. For example,
        // loaded 0 and total 5, not expanded, is treated as hidden.
        if (groupKey in collapsed) return false
        if (loaded > 0) return true
        return loaded >= total || groupKey in expIncomplete
    }

    fun clearSelectedId(conversationId: String) {
        ConversationStore.clearSelected(conversationId)
    }

    /** 从当前会话列表中移除指定会话，并按其分组定点扣减计数。 */
    fun removeConversation(conversationId: String) {
        if (conversationId.isBlank()) return

        // Marked even when the id is not in the current list, so later fetches cannot add it back.
        markAsRecentlyRemoved(conversationId)

        // Counts are decremented only for a conversation that was actually loaded.
        val removed = conversationsFlow.value.firstOrNull { it.id == conversationId } ?: return
        // Written directly, not through setConversations, so generation is not bumped.
        conversationsFlow.value = conversationsFlow.value.filter { it.id != conversationId }
        decrementCountsFor(removed)
    }

    private fun markAsRecentlyRemoved(conversationId: String) {
        // Removing and re-adding moves the id to the end of insertion order, so eviction drops the
        // id removed longest ago.
        recentlyRemovedIds.remove(conversationId)
        recentlyRemovedIds.add(conversationId)
        // Keeps at most MAX_RECENTLY_REMOVED (200) ids; the first element is the oldest.
        while (recentlyRemovedIds.size > MAX_RECENTLY_REMOVED) {
            val oldest = recentlyRemovedIds.firstOrNull() ?: break
            recentlyRemovedIds.remove(oldest)
        }
    }

    /** 按被删会话所在的分组扣减各计数（仅内存）。 */
    private fun decrementCountsFor(removed: ConversationVO) {
        // A blank key or a key missing from the map changes nothing, and counts never go below 0.
        fun decrementCount(flow: MutableStateFlow<Map<String, Int>>, key: String?) {
            val k = key?.takeUnless { it.isBlank() } ?: return
            val count = flow.value[k] ?: return
            val updated = flow.value.toMutableMap()
            updated[k] = (count - 1).coerceAtLeast(0)
            flow.value = updated
        }

        val lt = linkFlow.value
        decrementCount(agentCountsFlow, removed.agentId)
        // All three count maps are decremented whatever the current mode, and each is copied into
        // the current link's cache.
        agentCountsByLink[lt] = agentCountsFlow.value
        val path = removed.path
        decrementCount(projectCountsFlow, if (path.isBlank()) NONE_PATH_KEY else path)
        projectCountsByLink[lt] = projectCountsFlow.value
        decrementCount(dateCountsFlow, DateBucket.fromTimestamp(removed.updatedAt).key)
        dateCountsByLink[lt] = dateCountsFlow.value
    }

    private fun appendConversations(more: List<ConversationVO>, lt: RcLinkType) {
        val callCtx = resolveContext(lt) ?: return
        if (linkFlow.value != lt) return
        // Pages may overlap what is already loaded; ids already present and recently removed ids
        // are skipped.
        val existingIds = conversationsFlow.value.map { it.id }.toSet()
        // 过滤已存在和最近删除的会话
        val newItems = ConversationListSanitizer.sanitize(more).filter { cv ->
            cv.id !in existingIds && cv.id !in recentlyRemovedIds
        }
        if (newItems.isNotEmpty()) {
            // New items go after the existing ones, keeping the loaded order.
            val merged = conversationsFlow.value.plus(newItems)
            setConversations(merged)

            // Sends the merged list to featureCoordinator only if the context is unchanged;
            // failures are ignored.
            viewModelScope.launch {
                if (resolveContext(lt) != callCtx) return@launch
                runCatching {
                    AccioWorkServices.featureCoordinator.applyServerItems(lt, merged)
                    Log.i(TAG, "[PIN_CACHE] overwrite done lt=$lt merged=${merged.size} appended=${newItems.size}")
                }
            }
        }
    }

    /** 加载更多失败后的回调（无需处理） */
    fun onLoadComplete() {}

    // ---------- observers ----------

    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeAndBuild() {
        // 任一状态变化统一 rebuild
        viewModelScope.launch {
            // combine over a list of StateFlows emits once all have a value, which StateFlows
            // always do, so the first build happens when collection starts. The transform returns
            // Unit because rebuildList reads the flows itself.
            combine(
                listOf(
                    linkFlow,
                    groupByFlow,
                    conversationsFlow,
                    selectedIdsFlow,
                    collapsedFlow,
                    expandedGroupsFlow,
                    pendingCountsFlow,
                    loadingGroupsFlow,
                    observedIdsFlow,
                    StreamingStateStore.statuses,
                    agentCountsFlow,
                    projectCountsFlow,
                    dateCountsFlow,
                )
            ) { }.collect { rebuildList() }
        }

        viewModelScope.launch {
            // A title event from the bus goes through the same per-link refresh as a title change
            // seen by an observer.
            ConversationTitleBus.events.collect { event -> refreshConversationListOnTitle(event.conversationId) }
        }

        viewModelScope.launch {
            // flatMapLatest cancels the old link's agent collection when the link changes, so only
            // the shown link's agents trigger rebuilds.
            linkFlow.flatMapLatest { lt -> accioWorkRuntime.getAgentsFlowFor(lt) }
                .collect { rebuildList() }
        }

        viewModelScope.launch {
            // Every VPS status emission, including null, re-checks the pin state.
            AccioWorkServices.sessionGateway.observeVpsStatus().collect { refreshPinState() }
        }

        viewModelScope.launch {
            // Non-null statuses go to SandboxStatusCollector along with this ViewModel and the
            // collecting coroutine's scope.
            AccioWorkServices.sessionGateway.observeVpsStatus().filterNotNull().collect(SandboxStatusCollector(this@SidebarViewModel, this))
        }

        viewModelScope.launch {
            // Only changes between having and not having a device re-check the pin state.
            AccioWorkRuntime.deviceState
                .map { device -> device != null }
                .distinctUntilChanged()
                .collect { refreshPinState() }
        }

        viewModelScope.launch {
            DeviceOnlineFlow(AccioWorkRuntime.deviceState).collect(PcOnlineCollector(this@SidebarViewModel))
        }

        viewModelScope.launch {
            // Any SidebarManager event refreshes the current link; the event's content is not
            // used.
            SidebarManager.eventFlow.collect { performRefresh(linkFlow.value) }
        }

        viewModelScope.launch {
            // Keeps title observers in step with each list written to conversationsFlow.
            conversationsFlow.collect { syncTitleObservers(it) }
        }
    }

    // ---------- title change handling ----------

    /** 按会话标题变化刷新该会话所属 link 的列表；同一 link 同时只跑一个刷新。 */
    internal fun refreshConversationListOnTitle(conversationId: String) {
        // Link is chosen by TitleFrameLinkResolver from the current and other links' ids.
        // Disconnected links are skipped, and while a link is refreshing, add returns false so
        // repeated events are dropped rather than queued.
        val lt = titleFrameLinkType(conversationId)
        if (!isConnected(lt)) return
        if (!refreshingTitleLinks.add(lt)) return
        viewModelScope.launch {
            try {
                refetchConversationListOnTitle(lt)
            } finally {
                // Released in finally so a failed or cancelled refresh does not block later ones
                // for this link.
                refreshingTitleLinks.remove(lt)
            }
        }
    }

    private fun titleFrameLinkType(conversationId: String): RcLinkType =
        TitleFrameLinkResolver.resolve(
            conversationId,
            linkFlow.value,
            conversationsFlow.value.map { it.id }.toSet(),
            { link -> collectConversationIds(link) },
            selectedLink = AccioWorkServices.sessionGateway.selectedLinkTypeState.value,
        )

    private suspend fun refetchConversationListOnTitle(lt: RcLinkType) {
        val callCtx = resolveContext(lt) ?: return
        // For a link not on screen, the repo's memory snapshot is used as the base list.
        val items = if (linkFlow.value == lt) {
            conversationsFlow.value
        } else {
            repo.getCachedConversations(lt) ?: emptyList()
        }
        // runCatching wraps a Result, so the two getOrNull calls turn both an exception and a
        // failed Result into null.
        val latest = runCatching { repo.fetchRecentConversations(lt, items) }.getOrNull()?.getOrNull()
        if (resolveContext(lt) != callCtx) return
        latest ?: return    // 请求失败保持旧数据
        // A result for a link not on screen is not stored here.
        if (linkFlow.value == lt) {
            setConversations(latest)
        }
        // In DATE mode the list is refetched again in its date-grouped form.
        if (linkFlow.value != lt || groupByFlow.value != SidebarGroupBy.DATE) return
        val dated = runCatching {
            repo.fetchConversationsForDateGrouping(lt, conversationsFlow.value)
        }.getOrNull()?.getOrNull()
        if (dated != null && resolveContext(lt) == callCtx && linkFlow.value == lt) {
            setConversations(dated)
        }
    }

    private suspend fun refreshConversationsForCurrentGroup(lt: RcLinkType) {
        val callCtx = resolveContext(lt) ?: return
        val startGeneration = generation
        if (conversationsFlow.value.isEmpty()) {
            // The initial page is fetched only for an empty list, and applied only if nothing else
            // filled it and no reset or setConversations bumped generation.
            val initial = runCatching { repo.fetchInitialConversations(lt) }.getOrNull()
            if (initial != null && resolveContext(lt) == callCtx && generation == startGeneration &&
                linkFlow.value == lt && conversationsFlow.value.isEmpty()
            ) {
                setConversations(initial)
            }
        }
        // Stops once the scope or link changed, so later steps never write another link's data.
        if (resolveContext(lt) != callCtx || linkFlow.value != lt) return

        // Sends the current list, which may be the initial page just applied.
        val result = runCatching { repo.fetchRecentConversations(lt, conversationsFlow.value) }.getOrNull()
        result?.onSuccess { list ->
            if (resolveContext(lt) == callCtx && linkFlow.value == lt) {
                setConversations(list)
            }
        }
        if (resolveContext(lt) != callCtx || linkFlow.value != lt) return
        // Failure keeps the current list and skips the date-grouped step.
        if (result == null || result.isFailure) {
            onLoadComplete()
            return
        }
        if (groupByFlow.value != SidebarGroupBy.DATE) return

        val dated = runCatching {
            repo.fetchConversationsForDateGrouping(lt, conversationsFlow.value)
        }.getOrNull()
        val list = dated?.getOrNull() ?: return
        if (resolveContext(lt) == callCtx && linkFlow.value == lt) {
            setConversations(list)
            // Only this date-grouped result is persisted, together with the scopeKey and space
            // epoch it was fetched under.
            AccioWorkServices.featureCoordinator.persistConversations(lt, list, callCtx.first, callCtx.second)
        }
    }

    /** 按日期分组加载会话，完成时 link 未变才写回。 */
    fun loadDateGroupingConversations() {
        // The link is captured when the coroutine starts and results are applied only if it still
        // matches; no context check is made.
        viewModelScope.launch {
            val lt = linkFlow.value
            val result = runCatching {
                repo.fetchConversationsForDateGrouping(lt, conversationsFlow.value)
            }.getOrNull()
            result?.onSuccess { items ->
                if (linkFlow.value == lt) {
                    setConversations(items)
                }
            }
        }
    }

    internal fun setConversations(items: List<ConversationVO>) {
        // Each write bumps generation, which makes pending disk-cache and initial fetches give way
        // to this list.
        generation++
        val cleaned = ConversationListSanitizer.sanitize(items)
        // Filtering is skipped when nothing was removed recently.
        conversationsFlow.value = if (recentlyRemovedIds.isEmpty()) {
            cleaned
        } else {
            cleaned.filter { it.id !in recentlyRemovedIds }
        }
    }

    // ---------- link state ----------

    fun computePinEnabled(): Boolean = isLinkConnected() && isLinkSelected()

    fun getLinkTypeConnectionState(link: RcLinkType): String =
        if (isConnected(link)) "connected" else "disconnected"

    /**
     * Each link reads its own gateway: the PC device connection or the VPS sandbox state.
     */
    private fun isConnected(link: RcLinkType): Boolean = when (link) {
        RcLinkType.PC -> AccioWorkServices.pcDeviceGateway.isConnected()
        RcLinkType.VPS -> AccioWorkServices.sessionGateway.isSandboxActive()
    }

    /**
     * True only when this sidebar shows the link the session gateway has selected.
     */
    private fun isLinkSelected(): Boolean =
        linkFlow.value == AccioWorkServices.sessionGateway.selectedLinkTypeState.value

    fun isLinkConnected(): Boolean = isConnected(linkFlow.value)

    /**
     * For example, (VPS, PROJECT) gives false and (PC, PROJECT) gives true; every other pair is
     * allowed.
     */
    fun isModeAllowed(link: RcLinkType, mode: SidebarGroupBy): Boolean =
        link != RcLinkType.VPS || mode != SidebarGroupBy.PROJECT

    fun linkTypeKey(): String = if (linkFlow.value == RcLinkType.VPS) "vps" else "pc"

    /**
     * Any exception from the gateway or resources returns an empty string.
     */
    fun getLinkTitle(): String = runCatching {
        when (linkFlow.value) {
            RcLinkType.PC -> AccioWorkServices.pcDeviceGateway.getDisplayName()
            RcLinkType.VPS -> getApplication<Application>().getString(R.string.work_sidebar_tab_cloud)
        }
    }.getOrDefault("")

    /**
     * PAGE_SIZE drives date and path page indexes, AGENT_PAGE_SIZE drives agent ones, and
     * MAX_RECENTLY_REMOVED caps the removed-id set.
     */
    companion object {
        const val TAG = "AccioWork-SidebarViewModel"
        const val PIN_PREFS_NAME = "accio_work_home_pin"
        const val GROUP_BY_PREF_KEY = "sidebar_group_by"
        const val PAGE_SIZE = 20
        const val AGENT_PAGE_SIZE = 20
        const val NONE_PATH_KEY = "__none__"
        const val MAX_RECENTLY_REMOVED = 200
    }
}
