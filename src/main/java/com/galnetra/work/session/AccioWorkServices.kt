/*
 * Builds the Accio Work link, feature, session and runtime services once per process, each from
 * the ones created before it, and hands them out through getters over lateinit fields. Account,
 * device and app-space identity reach the cache store and scope resolver as lambdas, so every key
 * is computed from live AccountSession and AppSpaceManager state rather than from values captured
 * at init. After construction it subscribes to runtime callbacks, VPS connection state, memory
 * trims and activity lifecycle to refresh, reset or disconnect features. VPS agent-registry
 * notifications pass through a shared pending slot and a conflated channel drained on the main
 * dispatcher. init must run before any getter is read.
 */
package com.galnetra.work.session

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration

import com.galnetra.work.feature.FeatureEnvironment
import com.galnetra.work.feature.FeatureKind
import com.galnetra.work.feature.FeatureLinkType
import com.galnetra.work.feature.cache.SqliteFeatureCacheStore
import com.galnetra.work.feature.coordinator.AccioWorkFeatureCoordinator
import com.galnetra.work.feature.coordinator.PendingFeatureRefreshRegistry
import com.galnetra.work.feature.selection.AgentPluginBindingStore
import com.galnetra.work.feature.selection.LegacyPluginBindingMigration
import com.galnetra.work.feature.selection.PluginSelectionStore
import com.galnetra.work.history.HistoryMessagePrefetchCoordinator
import com.galnetra.work.link.AccioWorkLinkCoordinator
import com.galnetra.work.link.PcLinkConnector
import com.galnetra.work.link.VpsLinkConnector
import com.galnetra.work.runtime.AccioWorkAppLifecycleTracker
import com.galnetra.work.runtime.AccioWorkFeatureRefreshDelegate
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.PendingFirstTurnCoordinator
import com.galnetra.work.runtime.VpsLanguageSyncCoordinator
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.command.MetaManager
import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.sdk.aichat.remote.websocket.WsMessageType
import com.galnetra.work.sdk.ali1688.Ali1688Chat

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

import unnamed.AccioWorkToolActionGateway
import unnamed.AccountSession
import unnamed.AiChatLinkResolver
import unnamed.AppSpaceManager
import unnamed.ModelVO
import unnamed.DplLogger
import unnamed.FeatureCacheKey
import unnamed.FeatureResult
import unnamed.FeatureStateStore
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers

/**
 * 对外一次性初始化并收口 Accio Work 各服务的创建顺序。
 */
object AccioWorkServices {
    /**
     * Log tag for agent catalog refresh failures that follow an app language change.
     */
    private const val VPS_LANGUAGE_SYNC_LOG_TAG = "AccioWork-VpsLanguageSync"

    /**
     * Identity captured when an agent-registry frame arrives; isCurrent compares each field with
     * live state so a notification from an older account, space, connection or device is dropped.
     * A null appEpoch means the app space was not ready on arrival, and the sequence check is then
     * skipped.
     */
    private data class Update(
        val type: String,
        val localAccountId: String,
        val storageKey: String,
        val appEpoch: Long?,
        val connectionEpoch: Long,
        val deviceId: String?
    )

    /**
     * Each private lateinit field is assigned once inside init; its internal getter throws
     * UninitializedPropertyAccessException if read before init has reached that assignment.
     */
    private lateinit var _linkCoordinator: AccioWorkLinkCoordinator
    internal val linkCoordinator: AccioWorkLinkCoordinator
        get() = _linkCoordinator

    private lateinit var _sessionGateway: AccioWorkSessionGateway
    internal val sessionGateway: AccioWorkSessionGateway
        get() = _sessionGateway

    private lateinit var _pcDeviceGateway: AccioWorkPcDeviceGateway
    internal val pcDeviceGateway: AccioWorkPcDeviceGateway
        get() = _pcDeviceGateway

    private lateinit var _toolActionGateway: AccioWorkToolActionGateway
    internal val toolActionGateway: AccioWorkToolActionGateway
        get() = _toolActionGateway

    private lateinit var _featureCacheStore: SqliteFeatureCacheStore
    private lateinit var _featureStateStore: FeatureStateStore
    private lateinit var _pendingFeatureRefreshRegistry: PendingFeatureRefreshRegistry

    private lateinit var _featureScopeResolver: AiChatLinkResolver
    internal val featureScopeResolver: AiChatLinkResolver
        get() = _featureScopeResolver

    private lateinit var _featureCoordinator: AccioWorkFeatureCoordinator
    internal val featureCoordinator: AccioWorkFeatureCoordinator
        get() = _featureCoordinator

    private lateinit var _pluginSelectionStore: PluginSelectionStore
    internal val pluginSelectionStore: PluginSelectionStore
        get() = _pluginSelectionStore

    private lateinit var _agentPluginBindingStore: AgentPluginBindingStore
    private lateinit var _metaManager: MetaManager
    private lateinit var _vpsLanguageSyncCoordinator: VpsLanguageSyncCoordinator

    private lateinit var _pendingFirstTurnCoordinator: PendingFirstTurnCoordinator
    internal val pendingFirstTurnCoordinator: PendingFirstTurnCoordinator
        get() = _pendingFirstTurnCoordinator

    /**
     * Assigned only in init; the private setter keeps callers from replacing it.
     */
    internal lateinit var accountSession: AccioWorkAccountSessionCoordinator
        private set
    /**
     * Set true only at the very end of init's wiring, so it guards repeat init calls and the
     * public language entry points until every field exists.
     */
    private var initialized = false
    /**
     * SupervisorJob keeps one failing launched job from cancelling the others; all work started
     * here runs on the IO dispatcher unless a launch names another.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * No-op until observeVpsAgentCatalogChanges replaces it; afterwards calling it wakes the
     * catalog loop so a held notification is re-examined.
     */
    private var vpsCatalogTrigger: () -> Unit = {}

    // 语言切换后 agent 目录刷新成功时发出通知
    private val _catalogChanged = MutableSharedFlow<Unit>(
        replay = 1,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * With replay of 1 a collector that subscribes after a refresh still receives one signal, and
     * DROP_OLDEST means emit never suspends, so bursts collapse into the latest signal.
     */
    val catalogChanged: SharedFlow<Unit> = _catalogChanged.asSharedFlow()

    /**
     * Silently ignored before init because the sync coordinator does not exist yet.
     */
    fun updateLanguageProvider(provider: () -> String) {
        if (!initialized) return
        _vpsLanguageSyncCoordinator.setLanguageProvider(provider)
    }

    /**
     * 每次 feature key 计算都从底层 AccountSession 取最新 accountId。
     */
    private fun currentAccountId(): String? = AccountSession.getInstance().currentAccountId()

    /**
     * A null or blank account id yields null, so the cache store sees no account key rather than
     * one built from an empty id.
     */
    private fun resolveStorageKey(currentAccountId: () -> String?): String? =
        currentAccountId()?.takeIf { it.isNotBlank() }?.let { FeatureCacheKey.forDevice(it).accountKey }

    /**
     * Returns null when there is no non-blank account or no stable space key, meaning the app
     * space is missing, switching, not ready or owned by another account. Every call to
     * appSpaceStableKey re-reads live state. The environment key embeds the AppSpaceManager
     * sequence, so a new sequence produces a different key and older cache entries no longer
     * match.
     */
    private fun resolveFeatureKey(
        currentAccountId: () -> String?,
        appSpaceStableKey: () -> String?,
        pcDeviceSpaceId: () -> String?,
        spaceStorageKey: () -> String,
    ): String? {
        val accountId = currentAccountId()?.takeIf { it.isNotBlank() } ?: return null
        if (appSpaceStableKey() == null) return null
        // The when has no else branch, so it covers every RcLinkType value and its result is the
        // function's result.
        return when (_linkCoordinator.selectedLinkTypeFlow.value) {
            // PC keys additionally need a device id; without one no key is produced.
            RcLinkType.PC -> {
                val deviceId = pcDeviceSpaceId()?.takeIf { appSpaceStableKey() != null } ?: return null
                FeatureCacheKey.forFeature(
                    accountId,
                    FeatureLinkType.PC,
                    FeatureKind.AGENT,
                    FeatureEnvironment.PcEnvironment(
                        deviceId,
                        appSpaceStableKey()!!,
                        AppSpaceManager.state.value.sequence,
                    ),
                ).environmentKey
            }
            // VPS keys use the logical space storage key, which may be "0", together with the VPS
            // storage key for this account and the current space.
            RcLinkType.VPS -> {
                if (appSpaceStableKey() == null) return null
                FeatureCacheKey.forFeature(
                    accountId,
                    FeatureLinkType.VPS,
                    FeatureKind.AGENT,
                    FeatureEnvironment.VpsEnvironment(
                        spaceStorageKey(),
                        AppSpaceManager.state.value.sequence,
                        AppSpaceManager.getVpsStorageKey(
                            accountId,
                            AppSpaceManager.state.value.space,
                        ),
                    ),
                ).environmentKey
            }
        }
    }

    /**
     * The app-space sequence doubles as the connection epoch given to the scope resolver.
     */
    private fun currentConnectionEpoch(): Long = AppSpaceManager.state.value.sequence

    /**
     * Availability depends only on a stable space key existing; the link type passed by the
     * resolver is ignored.
     */
    private fun isLinkAvailable(appSpaceStableKey: () -> String?): Boolean = appSpaceStableKey() != null

    /**
     * Null when the app-space state belongs to no account or to a different account than the
     * current one.
     */
    private fun currentVpsStorageKey(currentAccountId: () -> String?): String? {
        val state = AppSpaceManager.state.value
        val accountId = state.accountId?.takeIf { it == currentAccountId() } ?: return null
        return AppSpaceManager.getVpsStorageKey(accountId, state.space)
    }

    /**
     * The saved space for the account is supplied as a lambda, evaluated only if the resolver asks
     * for it.
     */
    private fun resolveAppSpaceId(accountId: String): AppSpaceId? = AiChatLinkResolver.resolveAppSpaceId(
        accountId,
        AppSpaceManager.state.value,
        { appSpaceIdFor(accountId) },
    )

    private fun appSpaceIdFor(accountId: String): AppSpaceId? =
        AppSpaceManager.getSavedSpace(accountId)

    /**
     * Only the account match is checked; the device id itself is returned as the provider gives
     * it, including null.
     */
    private fun currentPcDeviceIdIfAccountMatches(
        currentPcDeviceId: () -> String?,
        currentAccountId: () -> String?
    ): String? = currentPcDeviceId().takeIf { AppSpaceManager.state.value.accountId == currentAccountId() }

    /**
     * Stricter than currentSpaceStorageKey: it also rejects a switching state, so feature keys are
     * never built mid-switch.
     */
    private fun currentStableSpaceKey(currentAccountId: () -> String?): String? =
        AppSpaceManager.state.value
            .takeIf { it.accountId == currentAccountId() && !it.isSwitching && it.isReady }
            ?.space
            ?.stableKey

    /** 出站 storageKey 与持久化仓使用的逻辑空间 Key；身份未就绪时返回 "0"。 */
    private fun currentSpaceStorageKey(currentAccountId: () -> String?): String = AppSpaceManager.state.value
        .takeIf { it.accountId == currentAccountId() && it.isReady }
        ?.storageKey
        ?: "0"

    @Synchronized
    fun init(application: Application) {
        if (initialized) return

        val pcLinkConnector = PcLinkConnector()
        val vpsLinkConnector = VpsLinkConnector()
        _linkCoordinator = AccioWorkLinkCoordinator(
            application,
            pcLinkConnector,
            vpsLinkConnector,
        )
        _metaManager = MetaManager()

        // Each lambda wraps a function rather than a value. After an account switch, for example,
        // the next currentAccountKeyProvider call returns the new account's key without rebuilding
        // anything.
        val accountId = ::currentAccountId
        val pcDeviceId = { currentPcDeviceId() }
        val appSpaceStableKey = { currentStableSpaceKey(accountId) }
        val spaceStorageKey = { currentSpaceStorageKey(accountId) }
        val currentAccountKeyProvider = { resolveStorageKey(accountId) }
        val currentEnvironmentKeyProvider = {
            resolveFeatureKey(
                currentAccountId = accountId,
                appSpaceStableKey = appSpaceStableKey,
                pcDeviceSpaceId = pcDeviceId,
                spaceStorageKey = spaceStorageKey,
            )
        }
        _featureCacheStore = SqliteFeatureCacheStore(
            context = application,
            currentAccountKeyProvider = currentAccountKeyProvider,
            currentEnvironmentKeyProvider = currentEnvironmentKeyProvider,
        )

        // UI 隐藏时裁剪 feature 缓存
        application.registerComponentCallbacks(object : ComponentCallbacks2 {
            override fun onConfigurationChanged(newConfig: Configuration) = Unit
            override fun onLowMemory() = Unit
            // Only TRIM_MEMORY_UI_HIDDEN triggers trimming; every other level falls through the
            // when. Keys are computed when the trim runs and may be null.
            override fun onTrimMemory(level: Int) {
                when (level) {
                    ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> {
                        scope.launch {
                            _featureCacheStore.trim(currentAccountKeyProvider(), currentEnvironmentKeyProvider())
                        }
                    }
                }
            }
        })

        _featureStateStore = FeatureStateStore()
        _pendingFeatureRefreshRegistry = PendingFeatureRefreshRegistry()
        // The resolver receives the same live providers as the cache store, so both agree on
        // identity at any moment.
        _featureScopeResolver = AiChatLinkResolver(
            accountId,
            pcDeviceId,
            spaceStorageKey,
            appSpaceStableKey,
            { currentConnectionEpoch() },
            { _ -> isLinkAvailable(appSpaceStableKey) },
            { currentVpsStorageKey(accountId) },
            { target -> resolveAppSpaceId(target) },
            AppSpaceManager::getVpsStorageKey,
            { currentPcDeviceIdIfAccountMatches(pcDeviceId, accountId) },
        )
        _featureCoordinator = AccioWorkFeatureCoordinator(
            _linkCoordinator,
            _metaManager,
            _featureScopeResolver,
            _featureCacheStore,
            _featureStateStore,
            _pendingFeatureRefreshRegistry,
        )
        _pluginSelectionStore = PluginSelectionStore(
            _featureStateStore,
            _featureCacheStore,
        )
        _agentPluginBindingStore = AgentPluginBindingStore(
            _featureStateStore,
            _featureCacheStore,
        )
        // 旧版按 AgentId 存储的插件绑定迁移
        val legacyPluginBindingPreferences = application.getSharedPreferences(
            "accio_work_plugin_binding_migration",
            Context.MODE_PRIVATE,
        )
        // The migration reads and writes string sets in the private preferences file opened just
        // above.
        val legacyPluginBindingMigration = LegacyPluginBindingMigration(
            { key -> loadStringSet(legacyPluginBindingPreferences, key) },
            { key, values ->
                saveStringSet(legacyPluginBindingPreferences, key, values)
            },
        )
        val lastAgentStore = LastAgentStore(application)
        // Created after both stores and the migration because it takes all of them as constructor
        // arguments.
        _sessionGateway = AccioWorkSessionGateway(
            _linkCoordinator,
            _featureCoordinator,
            _featureScopeResolver,
            _pluginSelectionStore,
            _agentPluginBindingStore,
            legacyPluginBindingMigration,
            lastAgentStore,
        )
        HistoryMessagePrefetchCoordinator.initialize(application)
        _pendingFirstTurnCoordinator = PendingFirstTurnCoordinator(_sessionGateway)
        accountSession = AccioWorkAccountSessionCoordinator(_sessionGateway)

        // Must run before the link listener is registered and before the initial VPS invocation
        // below, because it replaces vpsCatalogTrigger; called earlier, the listener would still
        // hit the no-op.
        observeVpsAgentCatalogChanges(accountId)

        val runtime = AccioWorkRuntime
        // The trailing lambda asks for a VPS catalog fetch that is skipped when agents are already
        // loaded.
        _vpsLanguageSyncCoordinator = VpsLanguageSyncCoordinator(
            application,
            runtime.vpsManager,
            runtime.sandboxStatus,
            accountId,
        ) {
            // VPS 目录为空时补拉一次
            scope.launch {
                // A non-empty VPS agent list means no extra fetch is needed.
                if (_sessionGateway.observeAgents(RcLinkType.VPS).value.isNotEmpty()) return@launch
                _sessionGateway.refreshAgentCatalog(RcLinkType.VPS)
            }
        }

        // VPS 连接成功后刷新 feature
        scope.launch {
            // Collects for the lifetime of the scope; every Connected emission, including
            // reconnects, triggers a feature refresh.
            runtime.vpsManager.getConnectionState().collect { state ->
                if (state is WsConnectionState.Connected) {
                    _sessionGateway.refreshFeatures()
                }
            }
        }

        // The Boolean argument is ignored. The language repair and account refresh run only when
        // reconnectAll reports true.
        val onVpsBecameAvailable: (Boolean) -> Unit = { _ ->
            HistoryMessagePrefetchCoordinator.setEnabled(true)
            if (runtime.reconnectAll()) {
                _vpsLanguageSyncCoordinator.onForegroundRepair()
                accountSession.requestRefresh()
            }
        }

        // Cancels any pending account connection refresh and disables history prefetch before
        // disconnecting every link.
        val onVpsStopped: () -> Unit = {
            accountSession.cancelConnectionRefresh()
            HistoryMessagePrefetchCoordinator.setEnabled(false)
            runtime.disconnectAll()
        }
        application.registerActivityLifecycleCallbacks(
            AccioWorkAppLifecycleTracker(
                onVpsBecameAvailable,
                onVpsStopped,
            ),
        )

        // Agent catalog and model requests from the runtime are always served for the PC link.
        // Account change and logout both bump the Ali1688Chat revision and reset language sync; an
        // account change resets features for the previous account, while logout clears everything.
        runtime.setFeatureRefreshDelegate(object : AccioWorkFeatureRefreshDelegate {
            override suspend fun refreshAgentCatalog(): Result<List<AgentVO>> =
                _featureCoordinator.refreshAgentCatalog(RcLinkType.PC)

            override suspend fun refreshModels(): Result<List<ModelVO>> =
                _featureCoordinator.refreshModels(RcLinkType.PC)

            override suspend fun refreshDevices(trigger: String?): FeatureResult<RcPcDevice> =
                _featureCoordinator.refreshDeviceCatalog(trigger)

            override fun onAccountChanged(previousAccountId: String?) {
                Ali1688Chat.bumpRevision()
                _vpsLanguageSyncCoordinator.onReset()
                _featureCoordinator.resetForAccount(previousAccountId)
            }

            override fun onLogout() {
                Ali1688Chat.bumpRevision()
                _vpsLanguageSyncCoordinator.onReset()
                _featureCoordinator.clearAll()
            }
        })
        // A VPS selection wakes the catalog loop at once; the rest runs in one coroutine in order:
        // command readiness, link features, then device sync for non-VPS links or a feature
        // refresh for VPS.
        runtime.setLinkTypeListener { linkType ->
            if (linkType == RcLinkType.VPS) {
                vpsCatalogTrigger()
            }
            scope.launch {
                _sessionGateway.ensureCommandReady(linkType)
                _featureCoordinator.refreshLinkFeatures(linkType)
                if (linkType != RcLinkType.VPS) {
                    runtime.syncDeviceState()
                } else {
                    _sessionGateway.refreshFeatures()
                }
            }
        }

        // Both gateways wrap services built above, so they are created last, just before
        // initialized flips.
        _pcDeviceGateway = AccioWorkPcDeviceGateway(_featureCoordinator)
        _toolActionGateway = AccioWorkToolActionGateway(_sessionGateway)
        initialized = true
        // When a device is already connectable, the runtime's stored listener is invoked with VPS,
        // running the same path as a link switch.
        if (runtime.isDeviceConnectable()) {
            runtime.linkTypeListener?.invoke(RcLinkType.VPS)
        }
        // Started last, after every service and listener it may reach exists.
        accountSession.start()
    }

    /**
     * Tries sources in order: a positive runtime device id, then a non-blank PC target id, then a
     * positive snapshot id. For example, deviceId 0 with target "abc" returns "abc"; if none
     * qualify, the result is null.
     */
    private fun currentPcDeviceId(): String? {
        val runtime = AccioWorkRuntime
        runtime.deviceState.value?.deviceId?.takeIf { it > 0L }?.let { return it.toString() }
        _linkCoordinator.getRemoteManager(RcLinkType.PC).getTargetDeviceId()?.takeIf { it.isNotBlank() }
            ?.let { return it }
        runtime.statusFlow.value?.snapshotDeviceId?.takeIf { it > 0L }?.let { return it.toString() }
        return null
    }

    /**
     * 监听 VPS agent_registry_changed 通知，VPS 就绪后刷新 agent 目录。
     */
    private fun observeVpsAgentCatalogChanges(accountIdProvider: () -> String?) {
        val manager = AccioWorkRuntime.vpsManager
        // CONFLATED merges sends made before the loop reads into one wakeup; the data itself lives
        // in pending, so only the newest notification is handled.
        val updates = Channel<Unit>(Channel.CONFLATED)
        // Shared between the frame listener, which overwrites it, and the main-thread loop, which
        // consumes or keeps it.
        var pending: Update? = null
        vpsCatalogTrigger = {
            updates.trySend(Unit)
        }
        // Every condition must hold; an app-space state with no account is tolerated, and a null
        // appEpoch skips the sequence comparison.
        fun isCurrent(update: Update): Boolean {
            val appSpaceState = AppSpaceManager.state.value
            return accountIdProvider() == update.localAccountId &&
                (appSpaceState.accountId == null || appSpaceState.accountId == update.localAccountId) &&
                (update.appEpoch == null || appSpaceState.sequence == update.appEpoch) &&
                manager.getConnectionEpoch() == update.connectionEpoch &&
                manager.getTargetDeviceId() == update.deviceId
        }
        // Ignores every frame type except agent-registry changes, and frames arriving with no
        // account or with the app space owned by another account. Each accepted frame overwrites
        // any older pending update.
        manager.setFrameListener { frame ->
            if (frame.type != WsMessageType.AGENT_REGISTRY_CHANGED.value) {
                return@setFrameListener
            }
            val accountId = accountIdProvider()?.takeIf { it.isNotBlank() } ?: return@setFrameListener
            val appSpaceState = AppSpaceManager.state.value
            if (appSpaceState.accountId != null && appSpaceState.accountId != accountId) return@setFrameListener
            val type = frame.type
            val storageKey = frame.storageKey
            pending = Update(
                type = type,
                localAccountId = accountId,
                storageKey = storageKey,
                appEpoch = appSpaceState.takeIf { it.isReady }?.sequence,
                connectionEpoch = manager.getConnectionEpoch(),
                deviceId = manager.getTargetDeviceId(),
            )
            updates.trySend(Unit)
        }
        // Main.immediate runs the loop on the main thread; the for loop suspends until a signal
        // arrives and ends only when the scope is cancelled.
        scope.launch(Dispatchers.Main.immediate) {
            for (signal in updates) {
                // A wakeup from vpsCatalogTrigger with nothing pending does nothing.
                val update = pending ?: continue
                if (!isCurrent(update)) {
                    pending = null
                    continue
                }
                val runtime = AccioWorkRuntime
                // The update stays pending here, so a later signal, such as the link switching to
                // VPS, retries it.
                if (!runtime.isDeviceConnectable()) {
                    DplLogger.logVerbose(
                        "AccioWork-AgentCatalog",
                        "notification_wait type=${update.type} reason=vps_not_ready"
                    )
                    continue
                }
                // Cleared before the remaining checks, so a notification rejected by any of them
                // is dropped for good rather than retried.
                pending = null
                val appSpaceState = AppSpaceManager.state.value
                // Unlike isCurrent, this also requires the app space to be ready and not
                // switching.
                if (appSpaceState.accountId != update.localAccountId || !appSpaceState.isReady || appSpaceState.isSwitching) continue
                // When a snapshot exists, its identity must equal the current space; a blank
                // snapshot storage key counts as a match.
                val snapshot = manager.getSpaceSnapshot()
                if (snapshot != null) {
                    val identityMatches = snapshot.identity == appSpaceState.space
                    val storageMatches = snapshot.storageKey.isNullOrBlank() ||
                        snapshot.storageKey == update.storageKey
                    if (!identityMatches || !storageMatches) {
                        DplLogger.logVerbose(
                            "AccioWork-AgentCatalog",
                            "notification_ignored type=${update.type} reason=space_mismatch"
                        )
                        continue
                    }
                }
                // The appEpoch captured on arrival is replaced by the value resolveVpsId returns;
                // a null result skips the notification.
                val appEpoch = runtime.resolveVpsId(update.localAccountId, update.storageKey) ?: continue
                val refreshUpdate = update.copy(appEpoch = appEpoch)
                val targetScope = _featureScopeResolver
                    .resolveFeatureScope(RcLinkType.VPS, FeatureKind.AGENT) ?: continue
                val targetCacheKey = targetScope.cacheKey ?: continue
                // Rechecks identity, connectability, sequence and the target cache key each time
                // it is invoked, and is handed to the authoritative refresh.
                val shouldContinue = {
                    isCurrent(refreshUpdate) &&
                        runtime.isDeviceConnectable() &&
                        AppSpaceManager.state.value.sequence == appEpoch &&
                        _featureScopeResolver
                            .resolveFeatureScope(RcLinkType.VPS, FeatureKind.AGENT)
                            ?.cacheKey == targetCacheKey
                }
                // java.util.concurrent.CancellationException is the type kotlinx cancellation uses
                // on the JVM. ensureActive rethrows when this loop's own coroutine is cancelled,
                // ending the loop; any other cancellation is swallowed and the loop waits for the
                // next signal.
                try {
                    DplLogger.logVerbose("AccioWork-AgentCatalog", "notification_refresh type=${refreshUpdate.type}")
                    val refreshed = _featureCoordinator.refreshAgentCatalogAuthoritatively(
                        RcLinkType.VPS,
                        shouldContinue,
                    )
                    // A failure is logged only if the conditions still hold, so a refresh
                    // abandoned because identity changed is not reported as an error.
                    if (!refreshed && shouldContinue()) {
                        DplLogger.logError("AccioWork-AgentCatalog", "agent.list refresh failed after VPS catalog notification")
                    }
                } catch (e: CancellationException) {
                    // 只吞掉非本协程取消引起的 CancellationException
                    currentCoroutineContext().ensureActive()
                }
            }
        }
    }

    /**
     * Ignored before init; otherwise the VPS side is told the new language before both catalogs
     * are refetched.
     */
    fun onAppLanguageChanged(language: String) {
        if (!initialized) return
        _vpsLanguageSyncCoordinator.onLanguageChanged(language)
        refreshAgentCatalogsForLanguageChange()
    }

    /**
     * PC then VPS are refreshed one after the other, and each failure is logged with its stack
     * trace. At most one signal is emitted: PC failing and VPS succeeding logs the PC error and
     * emits once.
     */
    private fun refreshAgentCatalogsForLanguageChange() {
        scope.launch {
            var anySucceeded = false
            listOf(RcLinkType.PC, RcLinkType.VPS).forEach { linkType ->
                val result = _sessionGateway.refreshAgentCatalog(linkType)
                if (result.isSuccess) anySucceeded = true
                result.exceptionOrNull()?.let { error ->
                    DplLogger.logError(
                        VPS_LANGUAGE_SYNC_LOG_TAG,
                        "agent.list refresh failed after app language change linkType=$linkType\n" +
                            error.stackTraceToString(),
                    )
                }
            }
            if (anySucceeded) _catalogChanged.emit(Unit)
        }
    }

    /**
     * getStringSet may return null; toSet copies the result so callers never hold the preference
     * store's own set instance.
     */
    private fun loadStringSet(
        preferences: SharedPreferences,
        key: String
    ): Set<String> = preferences.getStringSet(key, emptySet<String>())?.toSet().orEmpty()

    private fun saveStringSet(
        preferences: SharedPreferences,
        key: String,
        ids: Set<String>
    ) {
        // apply persists asynchronously and reports no write failure to the caller.
        preferences.edit().putStringSet(key, ids).apply()
    }
}
