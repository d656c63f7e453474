/*
 * Holds the state behind the work home screen: the selected link type (PC or cloud VPS), its
 * readiness, the visible agents, models, plugins and skills, the chosen agent and model,
 * onboarding and promotion config, and attributed selections. Collectors started in init copy
 * runtime and session-gateway flows into private MutableStateFlows, and each restarts through
 * collectLatest when linkType changes, so the exposed StateFlows follow the current link. The UI
 * drives it through calls such as onHomeVisible, selectLinkType, applySelection and
 * submitQuestion; submitQuestion does not open a chat itself but emits a ChatLaunch on events.
 * Saved selections and ordering are keyed by link, PC id, account and app space, and several async
 * results are dropped when that key, the account or the space revision moved on while they ran.
 * All work runs on a private main-thread scope that onCleared cancels.
 */
package com.galnetra.work.home

import androidx.lifecycle.ViewModel

import com.galnetra.android.app.R
import com.galnetra.work.agentinstall.AccioWorkAgentInstallEntry
import com.galnetra.work.link.LinkReadinessPhase
import com.galnetra.work.link.LinkReason
import com.galnetra.work.link.PcRestoreDecision
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.CachedPcDevice
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.model.Attachment
import com.galnetra.work.sdk.aichat.remote.model.AccioWorkSpaceVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.auth.ConnectorSelection
import com.galnetra.work.session.AccioWorkServices

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.AgentCatalog
import unnamed.AgentCatalogState
import unnamed.AgentSession
import unnamed.AppSpaceManager
import unnamed.CapabilityFlags
import unnamed.CatalogItem
import unnamed.AccountMembershipCache
import unnamed.ComposePluginItem
import unnamed.LinkReadinessState
import unnamed.OnboardingConfigParser
import unnamed.AccioWorkOnboardingConfig
import unnamed.OnboardingScope
import unnamed.PcRestorePolicy
import unnamed.PromotionKeys
import unnamed.RequestGuard
import unnamed.SceneConfigParser
import unnamed.SceneResult
import unnamed.SelectedAgentStore
import unnamed.SessionHolder
import unnamed.Skill
import unnamed.SkillMerger
import unnamed.WorkOnboardingRepository

internal class AccioWorkFragmentViewModel : ViewModel() {
    /**
     * Pairs a promotion context key with the scene config; isFresh is false while the config comes
     * from cache or a default and true once a remote fetch replaced it in loadOnboarding.
     */
    data class HomePromotionSnapshot(
        val context: String,
        val config: SceneResult,
        val isFresh: Boolean = true,
    )

    companion object {
        private const val TAG = "AccioWorkFragmentVM"
    }

    /**
     * The running remote onboarding fetch; a new loadOnboarding that passes the request guard
     * cancels it before starting another.
     */
    private var onboardingJob: Job? = null
    /**
     * False while onboardingConfig comes from the cache or a default, set true only after a fresh
     * remote scene config is applied; copied into each promotion snapshot as isFresh.
     */
    internal var onboardingFresh = false

    // Dropped when it no longer matches the current promotion key or space revision.
    var agentSession: AgentSession? = null
        get() {
            val space = AppSpaceManager.state.value
            val stateKey = promotionStateKey()
            // Inside an app space the session is matched against a null key rather than the
            // promotion key; outside it both the key and the space revision are compared.
            val scopedKey = if (space.isInAppSpace) null else stateKey
            val session = field
            if (session != null && !session.matches(scopedKey, space.revision)) {
                // Clearing the backing field makes the drop stick: later reads return null until a
                // new session is assigned, even if the key matches again.
                field = null
            }
            return field
        }
    var restoreDone = false
    /**
     * Agents loaded from the offline cache for one home scope key; visibleAgents merges them only
     * while that key is still current, and a live catalog or an account change clears them.
     */
    private var restoredAgents: Pair<String, List<AgentVO>>? = null
    var refreshPending = false
    private var lastAccountId: String? = null
    var pendingSelection: AgentHomeSelector.AttributedHomeSelection? = null
        set(value) {
            // Setting the same selection again keeps the running attribution work; a different
            // value, including null, cancels the job, resets the refresh state and clears any
            // resolved pair, so an agent resolved for the old request is never shown for the new
            // one.
            if (field == value) return
            field = value
            attributedJob?.cancel()
            attributedJob = null
            pendingAttribution = AgentHomeSelector.AttributedHomeRefreshState()
            _attributedSelection.value = null
        }
    /**
     * The attributed selection whose install, account and space scope onCleared acknowledges in
     * WorkAttributionStore.
     */
    var secondarySelection: AgentHomeSelector.AttributedHomeSelection? = null
    var lastDeviceId = 0L
    /**
     * Job resolving pendingSelection into an agent; while it is active,
     * resolvePendingAttributedHomeSelection and resetPendingAttribution return without doing
     * anything.
     */
    private var attributedJob: Job? = null

    internal val sessionGateway = AccioWorkServices.sessionGateway
    private val pcDeviceGateway = AccioWorkServices.pcDeviceGateway
    /**
     * The SupervisorJob keeps one failing collector or request from cancelling its siblings, and
     * Main.immediate keeps collectors and state writes on the main thread. onCleared cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val linkType: StateFlow<RcLinkType> = sessionGateway.selectedLinkTypeState
    /**
     * Seeded synchronously from the current link so the first read is real; the first init
     * collector keeps it current.
     */
    internal val _readiness = MutableStateFlow(sessionGateway.getLinkStatus(linkType.value))
    val readiness: StateFlow<LinkReadinessState> = _readiness.asStateFlow()
    val pcDevice: StateFlow<RcPcDevice?> = pcDeviceGateway.pcDevice
    val connectionInfo: StateFlow<CachedPcDevice?> = AccioWorkRuntime.statusFlow
    val pairingState: StateFlow<AccioWorkRuntime.PairingState> = pcDeviceGateway.pairingState
    val runtimeEvents: SharedFlow<AccioWorkRuntime.PcRegionMismatch> = AccioWorkRuntime.getPairingEvents()
    val workSpaceUpdates: SharedFlow<AccioWorkSpaceVO> = AccioWorkRuntime.workSpaceUpdates
    /**
     * Agents whose status is "uninstalled" are removed here and on every later catalog update, so
     * the UI never lists them.
     */
    internal val _agents =
        MutableStateFlow(
            sessionGateway.observeAgents(linkType.value)
                .value
                .filter { it.status != "uninstalled" },
        )
    val agents: StateFlow<List<AgentVO>> = _agents.asStateFlow()
    /**
     * The catalog copy carries the same filtered agent list as _agents, so both flows agree.
     */
    internal val _catalogState =
        MutableStateFlow(
            AccioWorkRuntime.agentCatalogStateFor(linkType.value).value.copy(agents = _agents.value),
        )
    val catalogState: StateFlow<AgentCatalogState> = _catalogState.asStateFlow()
    var lastSeen: Map<String, Long> = emptyMap()
    /** Bumped by the home on each user intervention; link-flow decisions seen under an older value no longer apply. */
    var homeGeneration: Long = 0L
    /** The home's chat launch state: refreshing from a submit until the chat opens or navigation fails. */
    val cachedSetup: LaunchSetup? = LaunchSetup()

    class LaunchSetup {
        private val _refreshing = MutableStateFlow(false)
        val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

        fun setRefreshing(value: Boolean) {
            _refreshing.value = value
        }
    }
    /** Attributed chats the home opened before the conversation list has them (one row per install). */
    val attributionHistory = AttributionHistory()

    class AttributionHistory {
        private val rows = mutableListOf<WorkAttributionStore.Decision>()

        fun addOptimistic(decision: WorkAttributionStore.Decision) {
            // Any earlier row for the same installId is removed before the new decision is
            // appended, so a repeat open of one install leaves a single row, placed last.
            rows.removeAll { it.installId == decision.installId }
            rows.add(decision)
        }
    }
    val draftStore = AgentMatchTelemetry()
    internal var pendingAttribution = AgentHomeSelector.AttributedHomeRefreshState()
    internal val _attributedSelection =
        MutableStateFlow<Pair<AgentHomeSelector.AttributedHomeSelection, AgentVO>?>(null)
    val attributedSelection: StateFlow<Pair<AgentHomeSelector.AttributedHomeSelection, AgentVO>?> =
        _attributedSelection.asStateFlow()
    internal val _hasAgents = MutableStateFlow(_agents.value.isNotEmpty())
    val hasAgents: StateFlow<Boolean> = _hasAgents.asStateFlow()
    internal val _models = MutableStateFlow(sessionGateway.observeModels(linkType.value).value)
    val models: StateFlow<List<CatalogItem>> = _models.asStateFlow()
    internal val _pluginCatalog = MutableStateFlow(sessionGateway.getRuntimeState(linkType.value).value)
    val pluginCatalog: StateFlow<AccioWorkRuntime.DetailState?> = _pluginCatalog.asStateFlow()
    internal val _selectedAgentId = MutableStateFlow("")
    internal val _skills = MutableStateFlow(emptyList<Skill>())
    val skills: StateFlow<List<Skill>> = _skills.asStateFlow()
    private val _selectedModel = MutableStateFlow(CatalogItem.empty())
    val selectedModel: StateFlow<CatalogItem> = _selectedModel.asStateFlow()
    val remoteEnabled: StateFlow<Boolean> = AccioWorkRuntime.connectionEnabled
    /** Whether the PC link runs without the sandbox (the runtime's per-account switch). */
    val bypassSandboxFlow: StateFlow<Boolean> = AccioWorkRuntime.bypassSandboxFlow
    /**
     * No replay: a launch emitted while nothing collects is lost. The single buffered slot lets
     * tryEmit succeed without suspending while a collector is busy; tryEmit returns false only
     * when that slot is still occupied.
     */
    private val _events = MutableSharedFlow<ChatLaunch>(extraBufferCapacity = 1)
    val events: SharedFlow<ChatLaunch> = _events
    internal val onboardingStore = WorkOnboardingRepository()
    internal val _onboardingPlan = MutableStateFlow(AccioWorkOnboardingConfig.EMPTY)
    val onboardingPlan: StateFlow<AccioWorkOnboardingConfig> = _onboardingPlan.asStateFlow()
    /**
     * Decides whether a loadOnboarding call may start and whether a finished request is still the
     * latest for its scope key.
     */
    internal val requestGuard = RequestGuard()
    private val _promotionSnapshot = MutableStateFlow<HomePromotionSnapshot?>(null)
    val promotionSnapshot: StateFlow<HomePromotionSnapshot?> = _promotionSnapshot.asStateFlow()
    /**
     * Scene config behind the promotion snapshot: first parsed from cache or defaulted, then
     * replaced by a fresh remote parse.
     */
    internal var onboardingConfig: SceneResult = SceneResult.empty()

    init {
        scope.launch {
            // collectLatest cancels the previous link's work when linkType changes; readiness is
            // re-read at once before the subscriber runs for the new link.
            linkType.collectLatest { link ->
                _readiness.value = sessionGateway.getLinkStatus(link)
                LinkStateSubscriber(this@AccioWorkFragmentViewModel)(link)
            }
        }
        scope.launch {
            // The inner collect runs until the link changes; each catalog state replaces both
            // _agents and _catalogState with uninstalled agents removed.
            linkType.collectLatest { link ->
                AccioWorkRuntime.agentCatalogStateFor(link).collect { state ->
                    val visible = state.agents.filter { it.status != "uninstalled" }
                    _agents.value = visible
                    _catalogState.value = state.copy(agents = visible)
                }
            }
        }
        scope.launch {
            // Each new model list may invalidate the selected model, so syncModelForLink
            // re-resolves it against the list of this link.
            linkType.collectLatest { link ->
                sessionGateway.observeModels(link).collect { models ->
                    _models.value = models
                    syncModelForLink(link)
                }
            }
        }
        scope.launch {
            linkType.collectLatest { link ->
                sessionGateway.getRuntimeState(link).collect { _pluginCatalog.value = it }
            }
        }
        scope.launch {
            // Restarts when either the link or the selected agent changes. The emitted status map
            // is not read directly; each emission triggers mergedSkills, which re-reads the status
            // map, plugin ids and plugin catalog for that agent.
            combine(linkType, _selectedAgentId) { link, agentId -> link to agentId }
                .collectLatest { (link, agentId) ->
                    sessionGateway.observeStatusMap(link).collect {
                        _skills.value = mergedSkills(agentId)
                    }
                }
        }
        scope.launch {
            // Null VPS statuses are filtered out; the collector receives this view model to act on
            // each non-null status.
            sessionGateway.observeVpsStatus().filterNotNull().collect(SandboxStatusCollector(this@AccioWorkFragmentViewModel))
        }
    }

    /**
     * Null when the runtime has no app context; then saved-selection reads give null and saves or
     * clears are skipped through the safe calls.
     */
    private val selectedAgentStore: SelectedAgentStore? by lazy {
        val context = AccioWorkRuntime.appContext()
        if (context != null) SelectedAgentStore(context) else null
    }

    /**
     * Same null rule; without a store sortHomeAgents keeps the input order.
     */
    private val agentPriorityStore: AgentPriorityStore? by lazy {
        val context = AccioWorkRuntime.appContext()
        if (context != null) AgentPriorityStore.getInstance(context) else null
    }

    internal fun refreshPendingVpsDataAfterActive() {
        // Only the VPS link refreshes features here; on PC the call returns at once.
        if (currentLinkType() != RcLinkType.VPS) return
        scope.launch { sessionGateway.refreshFeatures() }
    }

    /**
     * True only on the PC link with a device reported online; on VPS it is always false, which
     * makes updateBypassSandbox call onDeviceOffline.
     */
    fun isPcOnline(): Boolean =
        linkType.value == RcLinkType.PC &&
            pcDevice.value?.online == true

    fun submitQuestion(
        question: String,
        selectedAgent: AgentVO?,
        useAgentTypeOnly: Boolean = false,
        homeReferencedPluginIds: List<String>? = null,
        attachments: List<Attachment> = emptyList(),
        chatLaunchId: String = UUID.randomUUID().toString(),
        conversationOptionId: String? = null,
        onboardingReferenceId: String? = null,
        connectorSelection: ConnectorSelection? = null,
        connectorDraftHandoff: String? = null,
        animateAttributedEntry: Boolean = false,
        explicitPluginBindingId: String? = null,
    ): Boolean {
        // Guards run in order: non-blank trimmed text or at least one attachment, a selected
        // agent, not inside an app space, and in agent-type-only mode a non-blank agentType.
        // Example: "  " with no attachments returns false; " hi " sends "hi".
        val trimmed = question.trim()
        if (trimmed.isBlank() && attachments.isEmpty()) return false
        val link = linkType.value
        // Resolved before the agent checks, so a stale selected model is corrected even when the
        // submit is then refused.
        val model = resolveSelectedModel()
        if (selectedAgent == null) return false
        if (AppSpaceManager.state.value.isInAppSpace) return false
        if (useAgentTypeOnly) {
            val agentType = selectedAgent.agentType
            if (agentType == null || agentType.isBlank()) return false
        }
        if (!useAgentTypeOnly) {
            // Removing then saving records this agent object for the link; in agent-type-only mode
            // nothing is recorded and the launch carries a null agentId with the agent object.
            sessionGateway.removeAgent(link, selectedAgent.id)
            sessionGateway.saveAgent(link, selectedAgent)
        }
        val agentId = if (useAgentTypeOnly) null else selectedAgent.id
        // Returns tryEmit's result, so false means the launch could not be buffered.
        return _events.tryEmit(
            ChatLaunch.OpenChat(
                trimmed,
                link,
                agentId,
                selectedAgent,
                homeReferencedPluginIds,
                explicitPluginBindingId,
                deviceLabel(link),
                model,
                attachments,
                chatLaunchId,
                conversationOptionId,
                onboardingReferenceId,
                connectorSelection,
                connectorDraftHandoff,
                animateAttributedEntry,
            ),
        )
    }

    fun loadOnboarding(force: Boolean = false) {
        // The request key built by requestKeyOf covers language, component and account, so a
        // change in any of them makes an in-flight result stale.
        val requestScope = onboardingStore.buildScope()
        val request = requestGuard.beginRequest(requestKeyOf(requestScope), force)
        // The guard refused a new load; the snapshot is still rebuilt from the config already
        // held.
        if (request == null) {
            updatePromotionSnapshot()
            return
        }
        onboardingJob?.cancel()
        // The cached JSON is read and parsed before any network work so the home shows it
        // immediately; a read failure becomes null and is passed to the parsers as such.
        val cachedConfig = runCatching { onboardingStore.getCachedJson(requestScope) }.getOrNull()
        _onboardingPlan.value = OnboardingConfigParser.parseOnboardingPlan(cachedConfig, requestScope.componentId)
        onboardingConfig =
            SceneConfigParser.parseSceneOrDefault(cachedConfig, requestScope.componentId == "workOnboardingCNV3")
        // Marked stale until the fetch below delivers a scene config.
        onboardingFresh = false
        updatePromotionSnapshot()
        onboardingJob =
            scope.launch(Dispatchers.IO) {
                // Runs on the IO dispatcher; a fetch failure gives null and leaves the cached plan
                // and scene in place.
                val freshConfig = runCatching { onboardingStore.fetchRemoteJson(requestScope) }.getOrNull()
                val freshPlan =
                    if (freshConfig != null) {
                        OnboardingConfigParser.parseOnboardingPlan(freshConfig, requestScope.componentId)
                    } else {
                        null
                    }
                val freshSceneConfig =
                    if (freshConfig != null) {
                        SceneConfigParser.parseScene(freshConfig, requestScope.componentId == "workOnboardingCNV3")
                    } else {
                        null
                    }
                withContext(Dispatchers.Main.immediate) {
                    // Dropped when the guard no longer accepts this request or the account,
                    // language or component changed during the fetch. Example: the user switches
                    // account mid-fetch, the rebuilt scope key differs from request.scope, and the
                    // old account's config is not applied.
                    if (!requestGuard.finishRequest(request) || requestKeyOf(onboardingStore.buildScope()) != request.scope) {
                        return@withContext
                    }
                    // Plan and scene are applied independently; each is replaced only when its
                    // fresh value is non-null.
                    if (freshPlan != null) _onboardingPlan.value = freshPlan
                    if (freshSceneConfig != null) {
                        onboardingConfig = freshSceneConfig
                        onboardingFresh = true
                    }
                    updatePromotionSnapshot()
                }
            }
    }

    fun selectedDeviceKey(linkType: RcLinkType): String? = sessionGateway.getPcId(linkType)

    /**
     * Forwards the selection's persist and pin flags through updateSelectedAgent to
     * persistSelection.
     */
    fun applySelection(selection: AgentHomeSelector.HomeSelection) {
        updateSelectedAgent(selection.agent, selection.persist, selection.pin)
    }

    /**
     * Re-reads the agent Home shows for the current scope (the saved selection, else the first
     * sorted agent) and selects it without saving it again. True when the selected agent changed;
     * nothing changes while no such agent is visible.
     */
    fun reloadSelectedAgent(): Boolean {
        val agent = resolveInitialAgent() ?: return false
        if (agent.id == _selectedAgentId.value) return false
        // With persist and pin both false, persistSelection writes nothing for a non-null agent,
        // so this only moves the in-memory selection, refreshes its skills and picks its model.
        updateSelectedAgent(agent, persist = false, pin = false)
        return true
    }

    /**
     * Records the attributed selection whose chat the home opens; its scope is acknowledged when
     * the opening is released.
     */
    fun applyAttributedSelection(selection: AgentHomeSelector.AttributedHomeSelection) {
        secondarySelection = selection
    }

    /** The selected agent as the current catalog has it; null when none is selected or it left the catalog. */
    fun resolveSelectedAgent(): AgentVO? {
        val id = _selectedAgentId.value.takeIf { it.isNotBlank() } ?: return null
        return agents.value.firstOrNull { it.id == id }
    }

    fun reloadOnboarding() {
        // The result of markInitialized is passed as the force flag to loadOnboarding.
        loadOnboarding(requestGuard.markInitialized())
    }

    fun updateBypassSandbox(
        value: Boolean,
        onDeviceOffline: () -> Unit,
        onError: (String) -> Unit,
    ) {
        // Checked synchronously before any call: on VPS or with the PC offline only
        // onDeviceOffline runs.
        if (!isPcOnline()) {
            onDeviceOffline()
            return
        }
        // The runtime call runs on the main scope; onError gets the failure message or an empty
        // string, and success invokes neither callback.
        scope.launch {
            AccioWorkRuntime.setBypassSandbox(value)
                .onFailure { onError(it.message.orEmpty()) }
        }
    }

    internal fun canApplyAttributedSelection(request: AgentHomeSelector.AttributedHomeSelection): Boolean {
        val space = AppSpaceManager.state.value
        // Every condition must hold: this request is still the pending one, VPS is selected, the
        // space is ready and not switching, the user is outside an app space, and the request
        // scope matches the current account, space key and revision. A space switch or account
        // change between scheduling and running therefore stops the job.
        return pendingSelection == request &&
            linkType.value == RcLinkType.VPS &&
            space.isReady &&
            !space.isSwitching &&
            !space.isInAppSpace &&
            request.matchesScope(
                SessionHolder.current().accountId,
                space.currentSpace.stableKey,
                space.revision,
                false,
            )
    }

    internal fun syncModelForLink(link: RcLinkType) {
        // resolveModel checks the selected model against this link's model list; the flow is
        // written only when the result differs.
        val resolved = AccountMembershipCache.resolveModel(_selectedModel.value, _models.value, link)
        if (resolved != _selectedModel.value) {
            _selectedModel.value = resolved
        }
    }

    private fun updateSelectedAgent(
        agent: AgentVO?,
        persist: Boolean,
        pin: Boolean,
    ) {
        persistSelection(AgentHomeSelector.HomeSelection(agent, persist, pin))
        // A blank id is treated the same as no agent.
        val agentId = agent?.id?.takeUnless { it.isBlank() }
        if (agentId != null) {
            _selectedAgentId.value = agentId
            val link = currentLinkType()
            // The link is captured before launching, so the skills refresh targets the link the
            // selection was made on even if it changes meanwhile.
            scope.launch { sessionGateway.refreshSkills(link, agentId) }
            selectModelForAgent(agent)
            return
        }
        // With no agent, both the selected agent id and the model reset to empty.
        _selectedAgentId.value = ""
        _selectedModel.value = CatalogItem.empty()
    }

    private fun bootstrapSelectedEnvironment() {
        val link = currentLinkType()
        val selectedAgentId = savedSelectedAgentId()
        // hasAgents is set false only when the link has no cached agents, so a known non-empty
        // list is not hidden during bootstrap.
        if (sessionGateway.observeAgents(link).value.isEmpty()) {
            _hasAgents.value = false
        }
        scope.launch {
            sessionGateway.bootstrap(link, selectedAgentId)
            // Marks agents available only if the link did not change while bootstrapping;
            // otherwise the result belongs to a link no longer shown.
            if (currentLinkType() == link) {
                _hasAgents.value = true
            }
        }
    }

    /**
     * flatMapLatest drops the previous subscription whenever the link or agent changes, so emitted
     * ids always belong to the current pair.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeHomeReferencedPluginIds(): Flow<List<String>> =
        combine(linkType, _selectedAgentId) { link, agentId -> link to agentId }
            .flatMapLatest { (link, agentId) -> sessionGateway.observePluginSelection(link, agentId) }

    fun retryConnection() {
        // On PC the runtime recovers the device for the selected space; on VPS a reconnect is
        // requested only when the phase is not LOST.
        when (linkType.value) {
            RcLinkType.PC -> AccioWorkRuntime.recoverPcForSelectedSpace()
            RcLinkType.VPS ->
                if (sessionGateway.getLinkStatus(RcLinkType.VPS).phase != LinkReadinessPhase.LOST) {
                    sessionGateway.connectVpsLink(LinkReason.ASK)
                }
        }
    }

    fun resolveInitialAgent(): AgentVO? {
        // In an app space visibleAgents contributes no catalog agents, so the candidates come only
        // from the restored cache.
        val candidates = visibleAgents()
        val space = AppSpaceManager.state.value
        val savedId =
            if (!space.isInAppSpace) {
                savedSelectedAgentId()
            } else {
                val spaceId = space.appSpaceId
                if (spaceId != null) {
                    val link = currentLinkType()
                    // Key per app space: "vps:" plus the space key, or "pc:" plus the PC id
                    // ("unselected" when none), ':' and the space key. Example: PC id "d1" and
                    // space key "s" give "pc:d1:s".
                    val key =
                        if (link == RcLinkType.VPS) {
                            "vps:" + spaceId.stableKey
                        } else {
                            "pc:" + (sessionGateway.getPcId(link) ?: "unselected") + ':' + spaceId.stableKey
                        }
                    selectedAgentStore?.getSelectedAgent(currentAccountId(), key)
                } else {
                    null
                }
            }
        val match = candidates.firstOrNull { it.id == savedId }
        // A saved id not among the candidates gives null, not another agent; only with nothing
        // saved is the first sorted candidate chosen, and an empty candidate list gives null.
        if (match == null) {
            if (savedId == null) {
                return sortHomeAgents(candidates, null).firstOrNull()
            }
            return null
        }
        return match
    }

    fun onAccountLogin(accountId: String) {
        // Logins for an account other than the current session account are ignored.
        if (accountId != currentAccountId()) return
        // onHomeVisible runs once per account id; repeat logins for the same account only refresh
        // link features and onboarding.
        if (lastAccountId != accountId) {
            lastAccountId = accountId
            onHomeVisible()
        }
        scope.launch {
            AccioWorkServices.featureCoordinator.refreshLinkFeatures(currentLinkType())
        }
        loadOnboarding()
    }

    fun persistSelection(selection: AgentHomeSelector.HomeSelection) {
        val agentId = selection.agent?.id?.takeUnless { it.isBlank() }
        val link = currentLinkType()
        // Nothing is stored or cleared inside an app space or when the home has no scope key.
        if (AppSpaceManager.state.value.isInAppSpace || homeScopeKey() == null) return
        if (agentId == null) {
            val state = AccioWorkRuntime.agentCatalogStateFor(link).value
            // Clearing needs a persisting request, an authoritative complete catalog and a
            // connected link, so a partial or offline catalog never wipes the saved agent.
            if (selection.persist && state.isAuthoritativeComplete && AccioWorkRuntime.isLinkConnected(link)) {
                // Only clear the saved selection once no installed agent is left.
                if (state.agents.any { it.status != "uninstalled" }) return
                sessionGateway.resetLink(link)
                selectedAgentStore?.clearSelectedAgent(currentAccountId(), selectionKey())
            }
        } else {
            // The flags act independently: pin re-records the agent for the link, persist saves
            // its id under selectionKey.
            if (selection.pin) {
                sessionGateway.removeAgent(link, agentId)
                selection.agent?.let { sessionGateway.saveAgent(link, it) }
            }
            if (selection.persist) {
                selectedAgentStore?.saveSelectedAgent(agentId, currentAccountId(), selectionKey())
            }
        }
    }

    fun onAccountChanged(accountId: String?): Boolean {
        // The runtime decides whether the account really changed; false leaves all state
        // untouched.
        if (!AccioWorkRuntime.handleAccountChange(accountId)) return false
        // Per-account state is cleared before onboarding reloads under the new account's scope
        // key; hasAgents stays false until a bootstrap sets it again.
        agentSession = null
        restoredAgents = null
        lastAccountId = null
        _hasAgents.value = false
        sessionGateway.resetForAccount(accountId)
        loadOnboarding()
        return true
    }

    /**
     * Blank or whitespace-only ids count as no account; " a " becomes "a".
     */
    private fun currentAccountId(): String? =
        SessionHolder.current().accountId?.trim()?.takeIf { it.isNotEmpty() }

    fun onHomeReappeared() {
        val link = currentLinkType()
        scope.launch { AccioWorkServices.featureCoordinator.refreshLinkFeatures(link) }
        // The when covers both link types. Catalog and connector refreshes run only while the PC
        // is connected or the sandbox is active; the feature refresh above always runs.
        val shouldRefresh =
            when (link) {
                RcLinkType.PC -> AccioWorkServices.pcDeviceGateway.isConnected()
                RcLinkType.VPS -> AccioWorkServices.sessionGateway.isSandboxActive()
            }
        if (!shouldRefresh) return
        scope.launch { sessionGateway.refreshAgentCatalog(link) }
        scope.launch { AccioWorkServices.featureCoordinator.refreshConnectors(link) }
    }

    private fun selectionKey(): String {
        val link = currentLinkType()
        // Key for saved selections, combining the link, its PC id and the account.
        return AgentPriorityStore.buildCacheKey(link, sessionGateway.getPcId(link), currentAccountId())
    }

    fun onHomeVisible() {
        // Runs on each home visit: resets link state, restores the PC snapshot, ensures the
        // display catalog and bootstraps VPS at once; the PC path is bootstrapped inside
        // restoreRecordedPcOnColdStart after its restore decision.
        sessionGateway.resetLink()
        val link = linkType.value
        pcDeviceGateway.restoreHomeSnapshot()
        scope.launch { AccioWorkServices.featureCoordinator.ensureAgentDisplayCatalog(link) }
        if (link == RcLinkType.VPS) {
            bootstrapSelectedEnvironment()
        }
        restoreRecordedPcOnColdStart(link)
    }

    fun findInstalledAgent(agentId: String): AgentVO? {
        // Inside an app space no installed agent is reported; otherwise only catalog agents not
        // marked "uninstalled" match.
        if (AppSpaceManager.state.value.isInAppSpace) return null
        return AccioWorkRuntime.agentCatalogStateFor(currentLinkType()).value.agents
            .firstOrNull { it.id == agentId && it.status != "uninstalled" }
    }

    /**
     * Scope key for the request guard; it includes the account, so switching accounts invalidates
     * in-flight onboarding fetches.
     */
    internal fun requestKeyOf(configScope: OnboardingScope): RequestGuard.Scope =
        RequestGuard.Scope(configScope.languageName, configScope.componentId, currentAccountId())

    fun readinessOf(linkType: RcLinkType): LinkReadinessState = sessionGateway.getLinkStatus(linkType)

    fun agentKey(agentId: String?): String = sessionGateway.cacheKey(currentLinkType(), agentId)

    private fun currentLinkType(): RcLinkType = linkType.value

    fun sortHomeAgents(
        agents: List<AgentVO>,
        selectedId: String?,
    ): List<AgentVO> {
        // Without a priority store the input order is returned unchanged.
        val priorityStore = agentPriorityStore ?: return agents
        val flags = CapabilityFlags.current()
        val pendingInstallKey = priorityStore.pendingInstallKey
        // When an install is pending, its installed agent id is looked up in the given list and
        // passed to the ordering.
        val installedAgentId =
            if (pendingInstallKey != null) {
                AccioWorkAgentInstallEntry.resolveInstalledAgentId(pendingInstallKey, agents)
            } else {
                null
            }
        val state = AccioWorkRuntime.agentCatalogStateFor(currentLinkType()).value
        // The last argument is true only when the capability flags allow it (overridden, or not
        // limited) and the link's catalog is authoritative complete and connected.
        return priorityStore.orderAgents(
            agents,
            homeScopeKey(),
            selectedId,
            pendingInstallKey != null,
            installedAgentId,
            (flags.isOverridden || !flags.isLimited) &&
                state.isAuthoritativeComplete &&
                AccioWorkRuntime.isLinkConnected(currentLinkType()),
        )
    }

    private fun deviceLabel(link: RcLinkType): String =
        when (link) {
            // The PC label falls back from the live device name to the cached snapshot name,
            // skipping blank ones; both blank gives "".
            RcLinkType.PC ->
                pcDevice.value?.deviceName?.takeUnless { it.isBlank() }
                    ?: connectionInfo.value?.snapshotDeviceName?.takeUnless { it.isBlank() }
                    ?: ""
            RcLinkType.VPS -> AccioWorkRuntime.getLocalizedString(R.string.work_sidebar_tab_cloud)
        }

    fun deviceStatusMessage(): String? {
        val pc = RcLinkType.PC
        if (linkType.value != pc) return null
        val device = pcDevice.value
        // Checked in order: online but unpaired, then offline, then a lost link that was ready
        // before. A null device skips the first two checks; a link that has never been ready gives
        // no message.
        if (device != null && !device.paired && device.online) {
            return AccioWorkRuntime.getLocalizedString(R.string.work_chat_device_unpaired_message)
        }
        if (device != null && !device.online) {
            return AccioWorkRuntime.getLocalizedString(R.string.work_chat_device_disconnected_message)
        }
        val state = sessionGateway.getLinkStatus(pc)
        if (state.phase == LinkReadinessPhase.LOST && state.hasEverBeenReady) {
            return AccioWorkRuntime.getLocalizedString(R.string.work_chat_device_disconnected_message)
        }
        return null
    }

    fun defaultPluginIds(agentId: String): List<String> = sessionGateway.getReferencedPluginIds(currentLinkType(), agentId)

    fun selectedAgentPluginIds(): List<String> = sessionGateway.getPluginIds(currentLinkType(), _selectedAgentId.value)

    /** Plugin ids bound to the selected agent on the current link. */
    val referencedPluginIds: List<String>
        get() = selectedAgentPluginIds()

    /** The selected agent's key on the current link; the plugin panel opens for it. */
    val pluginPanelState: String
        get() = sessionGateway.buildAgentKey(currentLinkType(), _selectedAgentId.value)

    /** Reloads the agent's plugin bindings on the current link. */
    fun loadAgentPlugins(agentId: String) {
        val link = currentLinkType()
        // Passes false as the last argument, where initializePluginDraft passes true.
        scope.launch { sessionGateway.refreshPluginBindings(link, agentId, null, false) }
    }

    /** The current app space (workspace) key. */
    val workspaceId: String
        get() = AppSpaceManager.state.value.currentSpace.stableKey

    fun pluginsForAgent(
        agent: AgentVO?,
        plugins: List<ComposePluginItem> = catalogPlugins(),
    ): List<ComposePluginItem> = sessionGateway.filterPluginsForAgent(currentLinkType(), agent, plugins)

    fun currentConversationKey(): String = sessionGateway.buildConversationKey(currentLinkType(), _selectedAgentId.value, null)

    fun catalogPlugins(): List<ComposePluginItem> =
        sessionGateway.getRuntimeState(currentLinkType()).value?.plugins ?: emptyList()

    fun savedSelectedAgentId(): String? = selectedAgentStore?.getSelectedAgent(currentAccountId(), selectionKey())

    fun updatePromotionSnapshot() {
        val context = promotionContextKey()
        // No snapshot exists while there is no account, because promotionContextKey is null then.
        _promotionSnapshot.value =
            if (context != null) HomePromotionSnapshot(context, onboardingConfig, onboardingFresh) else null
    }

    fun refreshAgents() {
        val link = currentLinkType()
        scope.launch { sessionGateway.refreshAgentCatalog(link) }
    }

    fun refreshModels() {
        val link = currentLinkType()
        scope.launch { sessionGateway.refreshModels(link) }
    }

    fun refreshPlugins(onComplete: ((List<ComposePluginItem>) -> Unit)? = null) {
        val link = currentLinkType()
        scope.launch {
            sessionGateway.refreshPlugins(link)
            // onComplete reads the catalog only after the refresh finishes, on the main scope.
            onComplete?.invoke(catalogPlugins())
        }
    }

    fun refreshSkills(
        agentId: String,
        onComplete: ((List<Skill>) -> Unit)? = null,
    ) {
        // Writing the selected agent id here retargets the skills collector in init without saving
        // the selection or picking a model.
        _selectedAgentId.value = agentId
        val link = currentLinkType()
        scope.launch {
            sessionGateway.refreshSkills(link, agentId)
            onComplete?.invoke(mergedSkills(agentId))
        }
    }

    fun rememberAgentSelection(agentId: String) {
        if (!AppSpaceManager.state.value.isInAppSpace && homeScopeKey() != null) {
            // Only an agent currently visible is saved; other ids are ignored.
            if (visibleAgents().none { it.id == agentId }) return
            selectedAgentStore?.saveSelectedAgent(agentId, currentAccountId(), selectionKey())
        }
    }

    fun resolvePendingAttributedHomeSelection() {
        val selection = pendingSelection
        // Nothing happens without a pending selection or once one is resolved, and a running job
        // is not restarted.
        if (selection != null && _attributedSelection.value == null) {
            if (attributedJob?.isActive == true) return
            val vps = RcLinkType.VPS
            // A refresh starts only if the refresh state wants one for the current VPS catalog,
            // VPS is selected and its readiness is READY.
            if (pendingAttribution.shouldRefresh(selection, AccioWorkRuntime.agentCatalogStateFor(vps).value) &&
                linkType.value == vps &&
                readinessOf(vps).phase == LinkReadinessPhase.READY
            ) {
                // begin is recorded before launching, so later calls see this attempt.
                pendingAttribution = pendingAttribution.begin(selection)
                attributedJob =
                    scope.launch {
                        // Re-checked inside the job because the scope may have changed since
                        // scheduling; without a catalog agent for the selection's agentType the
                        // result stays null.
                        if (!canApplyAttributedSelection(selection)) return@launch
                        val agent =
                            AgentHomeSelector.findAvailableAgent(AccioWorkRuntime.agentCatalogStateFor(RcLinkType.VPS).value, selection.agentType)
                                ?: return@launch
                        _attributedSelection.value = selection to agent
                    }
            }
        }
    }

    fun resolveSelectedModel(): CatalogItem {
        // Same resolution as syncModelForLink on the current link, but it also returns the model
        // for submitQuestion.
        val resolved = AccountMembershipCache.resolveModel(_selectedModel.value, _models.value, linkType.value)
        if (resolved != _selectedModel.value) {
            _selectedModel.value = resolved
        }
        return resolved
    }

    suspend fun restoreHomeDisplayCatalog(): Boolean {
        val link = currentLinkType()
        // Returns true only when cached agents were stored for this scope key; it skips with no
        // scope key, a live catalog, or a restore already done for the same key.
        val scopeKey = homeScopeKey() ?: return false
        val revision = AppSpaceManager.state.value.revision
        if (hasLiveCatalog(link)) return false
        if (restoredAgents?.first == scopeKey) return false
        val restored = AccioWorkServices.featureCoordinator.loadCachedAgents(link) ?: return false
        // The catalog load is asynchronous; drop the result if the home scope changed meanwhile.
        if (currentLinkType() == link &&
            homeScopeKey() == scopeKey &&
            AppSpaceManager.state.value.revision == revision &&
            !hasLiveCatalog(link)
        ) {
            // Uninstalled agents are dropped from the cached list as well.
            restoredAgents = scopeKey to restored.filter { it.status != "uninstalled" }
            return true
        }
        return false
    }

    private fun restoreRecordedPcOnColdStart(coldStartSelectedLink: RcLinkType) {
        scope.launch {
            // A recorded id of 0 or less means no paired PC; no device list is fetched and the
            // policy receives false device flags.
            val recordedDeviceId = AccioWorkRuntime.lastPairedDeviceId()
            val deviceList =
                if (recordedDeviceId <= 0L) null else AccioWorkServices.featureCoordinator.refreshDeviceCatalog("HOME_RESTORE")
            val device = deviceList?.items?.firstOrNull { it.deviceId == recordedDeviceId }
            val decision =
                PcRestorePolicy.decide(
                    coldStartSelectedLink,
                    recordedDeviceId > 0L,
                    deviceList != null && deviceList.isAuthoritative(),
                    device != null,
                    device != null && device.online,
                    device != null && device.paired,
                )
            // Only CONNECT_KEEPING_SELECTION falls through: it waits for the connection job, then
            // bootstraps if PC is still selected. The background connect neither waits nor
            // bootstraps here, and the fallback selects VPS as not user-initiated.
            when (decision) {
                PcRestoreDecision.CONNECT_KEEPING_SELECTION ->
                    pcDeviceGateway.connectDevice(recordedDeviceId, false, false).join()
                PcRestoreDecision.CONNECT_IN_BACKGROUND -> {
                    pcDeviceGateway.connectDevice(recordedDeviceId, false, false)
                    return@launch
                }
                PcRestoreDecision.FALLBACK_TO_VPS -> {
                    selectLinkType(RcLinkType.VPS, userInitiated = false)
                    return@launch
                }
                PcRestoreDecision.KEEP_SELECTION_WITHOUT_PC -> {
                    // A VPS cold start was already bootstrapped by onHomeVisible, so only a PC
                    // cold start bootstraps here.
                    if (coldStartSelectedLink != RcLinkType.VPS) {
                        bootstrapSelectedEnvironment()
                    }
                    return@launch
                }
            }
            if (currentLinkType() == RcLinkType.PC) {
                bootstrapSelectedEnvironment()
            }
        }
    }

    fun resetPendingAttribution() {
        // A running resolve or an already resolved pair keeps the current refresh state.
        if (attributedJob?.isActive == true) return
        if (_attributedSelection.value == null) {
            pendingAttribution = AgentHomeSelector.AttributedHomeRefreshState()
        }
    }

    fun retryCurrentLink() {
        AccioWorkServices.linkCoordinator.retryLink(linkType.value)
    }

    fun pinAgent(agent: AgentVO?) {
        // Null agents or blank ids are ignored; otherwise the agent is selected, saved and pinned.
        if (agent != null && !agent.id.isBlank()) {
            updateSelectedAgent(agent, persist = true, pin = true)
        }
    }

    fun selectModelForAgent(agent: AgentVO?) {
        // The agent's preferred model is checked against the model list for the current link
        // before being selected.
        val preferred = AgentCatalog.resolveForAgent(agent, models.value)
        _selectedModel.value = AccountMembershipCache.resolveModel(preferred, models.value, currentLinkType())
    }

    fun selectLinkType(
        linkType: RcLinkType,
        bootstrapFeatures: Boolean = true,
        userInitiated: Boolean = true,
    ) {
        AccioWorkServices.linkCoordinator.setSelectedLinkType(linkType)
        scope.launch { AccioWorkServices.featureCoordinator.ensureAgentDisplayCatalog(linkType) }
        val vps = RcLinkType.VPS
        // Only VPS connects here: a user choice marks a user retry and connects with USER_SELECT,
        // otherwise HOME_INIT is used. The PC link is not connected by this method.
        if (linkType == vps) {
            if (userInitiated) {
                AccioWorkRuntime.markUserRetry(vps)
                sessionGateway.connectVpsLink(LinkReason.USER_SELECT)
            } else {
                sessionGateway.connectVpsLink(LinkReason.HOME_INIT)
            }
        }
        if (bootstrapFeatures) {
            // bootstrapFeatures false skips bootstrap; the cold-start fallback to VPS keeps the
            // default true.
            bootstrapSelectedEnvironment()
        }
    }

    fun selectModel(model: CatalogItem) {
        _selectedModel.value = model
    }

    public override fun onCleared() {
        // Acknowledges the attributed scope before the scope is cancelled; without an app context
        // nothing is recorded, but the selection is still cleared.
        val selection = secondarySelection
        if (selection != null) {
            val context = AccioWorkRuntime.appContext()
            if (context != null) {
                WorkAttributionStore(context).acknowledgeScope(
                    selection.installId,
                    selection.accountId,
                    selection.spaceKey,
                )
            }
        }
        secondarySelection = null
        scope.cancel()
        super.onCleared()
    }

    fun setHomePluginDraftIds(
        agentId: String,
        ids: List<String>,
    ) {
        val link = currentLinkType()
        scope.launch {
            // A failure of the save is caught here and not reported to the caller.
            runCatching { sessionGateway.savePluginIds(link, agentId, ids) }
                .onFailure { it.message }
        }
    }

    private fun hasLiveCatalog(link: RcLinkType): Boolean =
        AccioWorkRuntime.isLinkConnected(link) && AccioWorkRuntime.agentCatalogStateFor(link).value.isAuthoritativeComplete

    fun homeScopeKey(): String? {
        val link = currentLinkType()
        // A null key turns off saved selections, scoped ordering and cached-agent restore.
        return AgentPriorityStore.currentKey(link, sessionGateway.getPcId(link))
    }

    fun visibleAgents(): List<AgentVO> {
        val state = AccioWorkRuntime.agentCatalogStateFor(currentLinkType()).value
        val fromCatalog =
            if (AppSpaceManager.state.value.isInAppSpace) {
                emptyList()
            } else {
                state.agents.filter { it.status != "uninstalled" }
            }
        val scopeKey = homeScopeKey() ?: return fromCatalog
        // Outside an app space a live catalog wins and the restored cache is discarded.
        if (!AppSpaceManager.state.value.isInAppSpace && hasLiveCatalog(currentLinkType())) {
            restoredAgents = null
            return fromCatalog
        }
        val restored = restoredAgents?.takeIf { it.first == scopeKey }?.second ?: emptyList()
        // Otherwise catalog agents are merged with the normalized restored agents; restored agents
        // saved under another scope key are ignored.
        return AgentHomeSelector.mergeAgents(fromCatalog, AgentCatalog.normalize(restored), false)
    }

    fun pluginIds(agentId: String): List<String> = sessionGateway.getPluginIds(currentLinkType(), agentId)

    fun setPluginBinding(
        pluginId: String,
        enabled: Boolean,
        onComplete: (Result<List<String>>) -> Unit = {},
    ) {
        val link = currentLinkType()
        val agentId = _selectedAgentId.value
        val contextKey = sessionGateway.buildAgentKey(link, agentId)
        scope.launch {
            val result = sessionGateway.setPluginBinding(link, agentId, pluginId, enabled)
            // Only report back if the user is still looking at the same agent and link.
            if (contextKey == sessionGateway.buildAgentKey(currentLinkType(), _selectedAgentId.value)) {
                onComplete(result)
            }
        }
    }

    fun promotionContextKey(): String? {
        val stateKey = promotionStateKey() ?: return null
        // Example: state key "K" and cache key "C" give "K|C"; with no account the result is null.
        return stateKey + "|" + onboardingStore.cacheKey(onboardingStore.buildScope())
    }

    fun promotionStateKey(): String? {
        val accountId = currentAccountId() ?: return null
        // Built from the account, the selection key and the onboarding variant, so changing link,
        // PC, account or component gives a new key.
        return PromotionKeys.build(
            accountId,
            selectionKey(),
            SceneResult.variantKey(onboardingStore.buildScope().componentId == "workOnboardingCNV3"),
        )
    }

    fun initializePluginDraft(agentId: String) {
        val link = currentLinkType()
        // Passes true as the last argument, where loadAgentPlugins passes false.
        scope.launch { sessionGateway.refreshPluginBindings(link, agentId, null, true) }
    }

    fun mergedSkills(agentId: String): List<Skill> {
        val link = currentLinkType()
        // Skills come from the agent's status entry plus the enabled plugins on the current link;
        // a missing entry or plugin catalog counts as empty.
        val enabledPluginIds = sessionGateway.getPluginIds(link, agentId).toSet()
        val agentSkills = sessionGateway.observeStatusMap(link).value[agentId]?.skills ?: emptyList()
        val plugins = sessionGateway.getRuntimeState(link).value?.plugins ?: emptyList()
        return SkillMerger.mergeSkills(agentSkills, plugins, enabledPluginIds)
    }
}
