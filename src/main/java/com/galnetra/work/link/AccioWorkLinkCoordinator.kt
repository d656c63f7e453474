/*
 * Coordinates the PC and VPS remote-control links: it forwards readiness requests to the matching
 * connector, derives a readiness state for each link from combined runtime and connection flows,
 * and keeps the selected link type persisted per account. The init block starts four long-lived
 * collectors: PC readiness on the main dispatcher, VPS readiness on the Default dispatcher, and
 * one authorization-refresh watcher per link. Each readiness state is rebuilt whole on every input
 * emission, carrying over only hasEverBeenReady from the previous value. Authorization refresh
 * runs only while a link is READY, and it is keyed by gateway, account, target device and space so
 * that results for an outdated key are dropped.
 */
package com.galnetra.work.link

import android.content.Context
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.aichat.remote.model.VpsRecoveryState
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import unnamed.AccountSession
import unnamed.DplLogger
import unnamed.LinkContext
import unnamed.LinkInstanceState
import unnamed.LinkReadinessRules
import unnamed.LinkReadinessState
import unnamed.WorkLinkState
import unnamed.WsUrlBuilder
import java.util.Locale

/**
 * The context is not kept as a property; it is used only to open SharedPreferences through the
 * application context, so no shorter-lived context is held.
 */
class AccioWorkLinkCoordinator internal constructor(
    context: Context,
    private val pcConnector: PcLinkConnector,
    private val vpsConnector: VpsLinkConnector
) {
    companion object {
        /**
         * Name of the preferences file; inside it the selected link type is stored under a
         * per-account key, selected_link_type_<accountId>.
         */
        const val PREFS_NAME = "accio_work_link"
    }

    /**
     * SupervisorJob keeps one failing collector or refresh from cancelling its siblings;
     * Main.immediate runs work directly when the caller is already on the main thread.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Property initializers run in declaration order, so prefs must be declared above this line;
     * the initial selection is read for whichever account is current at construction.
     */
    private val _selectedLinkType = MutableStateFlow(loadSavedLinkType())
    val selectedLinkTypeFlow: StateFlow<RcLinkType> = _selectedLinkType.asStateFlow()
    /**
     * PC starts IDLE and VPS starts CONNECTING; reset and clearAccountLink return to these same
     * starting phases.
     */
    private val _pcState = MutableStateFlow(
        LinkReadinessState(
            linkType = RcLinkType.PC,
            phase = LinkReadinessPhase.IDLE,
            reasonCode = null,
            retryAttempt = 0,
            warmingCycle = 0,
            hasEverBeenReady = false,
            canRetry = false
        )
    )
    private val _vpsState = MutableStateFlow(
        LinkReadinessState(
            linkType = RcLinkType.VPS,
            phase = LinkReadinessPhase.CONNECTING,
            reasonCode = null,
            retryAttempt = 0,
            warmingCycle = 0,
            hasEverBeenReady = false,
            canRetry = false
        )
    )

    /**
     * The init block runs after all properties are initialized, so the observers can safely read
     * both state flows and the runtime managers.
     */
    init {
        observePcReadinessInputs()
        observeVpsReadinessInputs()
        observeAuthorizationRefresh(RcLinkType.PC)
        observeAuthorizationRefresh(RcLinkType.VPS)
        reportLinkStatus(_selectedLinkType.value)
        AccioWorkRuntime.instance.updateSelectedLinkType(_selectedLinkType.value)
    }

    suspend fun ensureCommandReady(linkType: RcLinkType, reason: LinkReason): Result<LinkContext> {
        return connectorFor(linkType).ensureCommandReady(reason)
    }

    suspend fun ensureWsReady(linkType: RcLinkType, reason: LinkReason): Result<LinkContext> {
        return connectorFor(linkType).ensureWsReady(reason)
    }

    suspend fun ensureVpsReady(reason: LinkReason): Result<LinkContext> {
        return vpsConnector.ensureReady(reason)
    }

    /**
     * Calls connect, then suspends until the link's phase is READY or LOST, with no timeout of its
     * own. LOST becomes a failure carrying reasonCode, for example "PC_OFFLINE", or "connection
     * lost" when reasonCode is null. READY still fails if the runtime reports the link as not
     * connected. commandReady only needs a non-blank target device id here, because the connected
     * check has already passed.
     */
    suspend fun awaitDispatchReady(linkType: RcLinkType, reason: LinkReason): Result<LinkContext> {
        return runCatching {
            connectorFor(linkType).connect(reason)
            val state =
                getLinkStateFlow(linkType).first {
                    it.phase == LinkReadinessPhase.READY || it.phase == LinkReadinessPhase.LOST
                }
            if (state.phase != LinkReadinessPhase.READY) {
                error(state.reasonCode ?: "connection lost")
            }
            val manager = getRemoteManager(linkType)
            val runtime = AccioWorkRuntime.instance
            if (!runtime.isLinkConnected(linkType)) {
                error("Execution environment is not ready")
            }
            val targetDeviceId = manager.getTargetDeviceId()
            LinkContext(
                linkType = linkType,
                manager = manager,
                targetDeviceId = targetDeviceId,
                commandReady = !targetDeviceId.isNullOrBlank(),
                wsReady = manager.getConnectionState().value is WsConnectionState.Connected
            )
        }
    }

    /**
     * Fire-and-forget: it starts a VPS connect without waiting for readiness, unlike the ensure
     * and await methods.
     */
    fun connectVps(reason: LinkReason) {
        vpsConnector.connect(reason)
    }

    /**
     * The retry is recorded in the runtime first. PC retries go through the connector with
     * USER_RETRY, while VPS goes straight to the manager's retryVps with the lowercased tag
     * "user_retry".
     */
    fun retryLink(linkType: RcLinkType) {
        AccioWorkRuntime.instance.markUserRetry(linkType)
        when (linkType) {
            RcLinkType.PC -> pcConnector.connect(LinkReason.USER_RETRY)
            RcLinkType.VPS -> getRemoteManager(RcLinkType.VPS).retryVps("USER_RETRY".lowercase(Locale.ROOT))
        }
    }

    /**
     * Returns both readiness states to their construction defaults before the links are torn down
     * (a space switch); the selected link type is kept. The observers refill them on their next input.
     */
    fun reset() {
        _pcState.value = LinkReadinessState(RcLinkType.PC, LinkReadinessPhase.IDLE)
        _vpsState.value = LinkReadinessState(RcLinkType.VPS, LinkReadinessPhase.CONNECTING)
    }

    fun getRemoteManager(linkType: RcLinkType): RemoteControlManager {
        return AccioWorkRuntime.instance.getManagerForLink(linkType)
    }

    fun getLinkState(linkType: RcLinkType): LinkReadinessState {
        return getLinkStateFlow(linkType).value
    }

    /**
     * Each call wraps the same backing MutableStateFlow, so every returned flow shares one value.
     */
    fun getLinkStateFlow(linkType: RcLinkType): StateFlow<LinkReadinessState> {
        return when (linkType) {
            RcLinkType.PC -> _pcState.asStateFlow()
            RcLinkType.VPS -> _vpsState.asStateFlow()
        }
    }

    fun setSelectedLinkType(linkType: RcLinkType) {
        // Selecting the current type again is a no-op: nothing is written, reported or pushed to
        // the runtime.
        if (_selectedLinkType.value == linkType) return
        _selectedLinkType.value = linkType
        // The value is stored under the key for the account current at this moment, asynchronously
        // through apply().
        prefs.edit().putString(selectedLinkPrefKey(), linkType.name).apply()
        reportLinkStatus(linkType)
        AccioWorkRuntime.instance.updateSelectedLinkType(linkType)
    }

    private fun selectedLinkPrefKey(): String {
        // A null or blank account id falls back to "guest". For example, account "42" gives
        // "selected_link_type_42", and no account gives "selected_link_type_guest".
        val accountId = AccountSession.current().accountId?.takeIf { it.isNotBlank() } ?: "guest"
        return "selected_link_type_$accountId"
    }

    /**
     * Each part is read separately, so a concurrent update can land between reading the PC part
     * and the VPS part.
     */
    fun getStatusSnapshot(): WorkLinkState {
        return WorkLinkState(
            selectedLinkType = selectedLinkTypeFlow.value,
            pc = getLinkSnapshot(RcLinkType.PC),
            vps = getLinkSnapshot(RcLinkType.VPS)
        )
    }

    private fun reportLinkStatus(type: RcLinkType) {
        // Session, prepare and version details always come from the VPS manager, whichever type is
        // being reported.
        val manager = getRemoteManager(RcLinkType.VPS)
        val status = AccioWorkRuntime.instance.sandboxStatus.value
        RemoteEventReporter.applyLinkTypeDetails(
            linkType = type,
            sandboxStatus = status?.value,
            sessionId = manager.getConnectionKey(),
            prepareId = manager.getVpsSessionId(),
            vpsVersion = manager.getConnectionCycleId()
        )
    }

    /**
     * commandReady needs a non-blank target and a runtime-connected link, and wsReady also needs
     * the socket to be Connected. A Connected socket with no target therefore reports both as
     * false.
     */
    fun getLinkSnapshot(linkType: RcLinkType): LinkInstanceState {
        val manager = getRemoteManager(linkType)
        val wsState = manager.getConnectionState().value
        val targetDeviceId = manager.getTargetDeviceId()
        val runtime = AccioWorkRuntime.instance
        val connected = runtime.isLinkConnected(linkType)
        return LinkInstanceState(
            linkType = linkType,
            targetDeviceId = targetDeviceId,
            wsState = wsState,
            commandReady = !targetDeviceId.isNullOrBlank() && connected,
            wsReady = !targetDeviceId.isNullOrBlank() && wsState is WsConnectionState.Connected && connected
        )
    }

    private fun observePcReadinessInputs() {
        uiScope.launch {
            // combine emits only after every source has produced a value. The home-ready and
            // session values are discarded and serve only to trigger recomputation;
            // applyPcReadiness reads home readiness again through .value.
            combine(
                getRemoteManager(RcLinkType.PC).getConnectionState(),
                AccioWorkRuntime.instance.deviceState,
                AccioWorkRuntime.instance.getHomeReady(),
                AccioWorkRuntime.instance.sessionStateFlow
            ) { wsState, device, _, _ ->
                wsState to device
            }.collect { (wsState, device) ->
                applyPcReadiness(wsState, device)
            }
        }
    }

    private fun observeVpsReadinessInputs() {
        backgroundScope.launch {
            // The connection-enabled, bypass-sandbox and session flows only trigger recomputation,
            // because VPS readiness itself comes from isDeviceConnectable inside
            // applyVpsReadiness.
            combine(
                getRemoteManager(RcLinkType.VPS).getConnectionState(),
                AccioWorkRuntime.instance.connectionEnabled,
                getRemoteManager(RcLinkType.VPS).getRecoveryState(),
                AccioWorkRuntime.instance.bypassSandboxFlow,
                AccioWorkRuntime.instance.sessionStateFlow
            ) { wsState, status, recoveryState, _, _ ->
                Triple(wsState, status, recoveryState)
            }.collect { (wsState, _, recoveryState) ->
                applyVpsReadiness(wsState, recoveryState)
            }
        }
    }

    private fun applyPcReadiness(wsState: WsConnectionState, device: RcPcDevice?) {
        val current = _pcState.value
        // Only a positive device id counts as a target. For example, id 17 becomes "17", while id
        // 0 or no device becomes null, which then matches a manager whose target is also null.
        val targetDeviceId = device?.deviceId?.takeIf { it > 0L }?.toString()
        val targetMatches = targetDeviceId == getRemoteManager(RcLinkType.PC).getTargetDeviceId()
        // The raw id is passed here without the positive-id filter, and it is null when no device
        // is present.
        val spaceMismatch = AccioWorkRuntime.instance.isDeviceBound(device?.deviceId?.toString())
        // The phase is decided by LinkReadinessRules. A device counts as online only when it is
        // both online and paired, and the session counts as ready only when home is ready and the
        // runtime reports PC connected.
        val phase =
            LinkReadinessRules.phaseFor(
                hasTarget = device != null,
                online = device != null && device.online && device.paired,
                wsState = wsState,
                targetMatches = targetMatches,
                sessionReady = AccioWorkRuntime.instance.getHomeReady().value && AccioWorkRuntime.instance.isLinkConnected(RcLinkType.PC),
                spaceMismatch = spaceMismatch
            )
        _pcState.value =
            LinkReadinessState(
                linkType = RcLinkType.PC,
                phase = phase,
                reasonCode =
                    when {
                        // Reason codes are checked in priority order. For example, a device that
                        // is both unpaired and offline reports "PC_UNPAIRED", and a Failed socket
                        // without an error code reports "PC_WS_FAILED".
                        spaceMismatch -> "PC_SPACE_MISMATCH"
                        wsState is WsConnectionState.Failed -> wsState.errorCode?.name ?: "PC_WS_FAILED"
                        device != null && !device.paired -> "PC_UNPAIRED"
                        device != null && !device.online -> "PC_OFFLINE"
                        else -> null
                    },
                retryAttempt = (wsState as? WsConnectionState.Reconnecting)?.attempt ?: 0,
                warmingCycle = 0,
                hasEverBeenReady = current.hasEverBeenReady || phase == LinkReadinessPhase.READY,
                canRetry = phase == LinkReadinessPhase.LOST
            )
    }

    /**
     * The phase is chosen in priority order: a connectable device is READY even if recovery or the
     * socket has failed, then recovery failure or socket failure give LOST, and anything else is
     * CONNECTING.
     */
    private fun applyVpsReadiness(wsState: WsConnectionState, recoveryState: VpsRecoveryState) {
        val current = _vpsState.value
        val connected = AccioWorkRuntime.instance.isDeviceConnectable()
        val phase =
            when {
                connected -> LinkReadinessPhase.READY
                recoveryState.phase == VpsRecoveryState.Phase.FAILED -> LinkReadinessPhase.LOST
                wsState is WsConnectionState.Failed -> LinkReadinessPhase.LOST
                else -> LinkReadinessPhase.CONNECTING
            }
        _vpsState.value =
            LinkReadinessState(
                linkType = RcLinkType.VPS,
                phase = phase,
                reasonCode =
                    when {
                        // The reason code is derived from recovery and socket state alone,
                        // separately from the phase choice above; warmingCycle comes from
                        // recovery, whereas PC always reports 0.
                        recoveryState.phase == VpsRecoveryState.Phase.FAILED -> recoveryState.reasonCode
                        wsState is WsConnectionState.Failed -> wsState.errorCode?.name ?: "VPS_WS_FAILED"
                        else -> null
                    },
                retryAttempt = (wsState as? WsConnectionState.Reconnecting)?.attempt ?: 0,
                warmingCycle = recoveryState.warmingCycle,
                hasEverBeenReady = current.hasEverBeenReady || connected,
                canRetry = phase == LinkReadinessPhase.LOST
            )
    }

    private fun connectorFor(type: RcLinkType): LinkConnector {
        return when (type) {
            RcLinkType.PC -> pcConnector
            RcLinkType.VPS -> vpsConnector
        }
    }

    /**
     * A missing key yields null, and an unknown stored name makes valueOf throw, which runCatching
     * absorbs; both cases fall back to VPS.
     */
    private fun loadSavedLinkType(): RcLinkType {
        val saved = prefs.getString(selectedLinkPrefKey(), null)
        return runCatching {
            saved?.let(RcLinkType::valueOf)
        }.getOrNull() ?: RcLinkType.VPS
    }

    /**
     * The default key is captured before the suspending refresh call. Nothing is refreshed unless
     * the user is logged in and the link is READY.
     */
    private suspend fun refreshAuthorization(
        type: RcLinkType,
        provider: String,
        key: String = buildAuthorizationKey(type)
    ) {
        if (!AccountSession.isLoggedIn() || getLinkState(type).phase != LinkReadinessPhase.READY) {
            return
        }
        val result = getRemoteManager(type).refreshConnectorAuthorization(provider)
        // If the gateway, account, target device or space changed during the refresh, the result
        // is dropped without logging. Failures are logged with only the exception class name.
        if (key != buildAuthorizationKey(type)) return
        result.exceptionOrNull()?.let { error ->
            DplLogger.logError(
                "ConnectorBinding",
                "Execution authorization refresh failed: ${error.javaClass.simpleName}"
            )
        }
    }

    fun refreshConnectedAuthorizations(provider: String) {
        // Any provider other than the two accepted names throws IllegalArgumentException before
        // any work starts.
        require(provider == "alibaba" || provider == "ali1688")
        listOf(RcLinkType.PC, RcLinkType.VPS).forEach { type ->
            if (getLinkState(type).phase == LinkReadinessPhase.READY) {
                uiScope.launch { refreshAuthorization(type, provider) }
            }
        }
    }

    /**
     * Re-reads the saved type for the current account, for example after an account change. Unlike
     * setSelectedLinkType, it writes nothing back to preferences.
     */
    fun restoreSelectedLinkType() {
        val restored = loadSavedLinkType()
        if (_selectedLinkType.value == restored) return
        _selectedLinkType.value = restored
        reportLinkStatus(restored)
        AccioWorkRuntime.instance.updateSelectedLinkType(restored)
    }

    fun clearAccountLink(accountId: String?) {
        // The saved key is removed only for a non-blank id, so a null or blank id leaves every
        // stored selection, including the "guest" one, in place.
        accountId?.takeIf { it.isNotBlank() }?.let {
            prefs.edit().remove("selected_link_type_$it").apply()
        }
        val defaultType = RcLinkType.VPS
        // The selection is forced back to VPS, reporting only when it actually changes. Both
        // readiness states then return to their starting values, clearing hasEverBeenReady.
        if (_selectedLinkType.value != defaultType) {
            _selectedLinkType.value = defaultType
            reportLinkStatus(defaultType)
            AccioWorkRuntime.instance.updateSelectedLinkType(defaultType)
        }
        _pcState.value =
            LinkReadinessState(
                linkType = RcLinkType.PC,
                phase = LinkReadinessPhase.IDLE,
                reasonCode = null,
                retryAttempt = 0,
                warmingCycle = 0,
                hasEverBeenReady = false,
                canRetry = false
            )
        _vpsState.value =
            LinkReadinessState(
                linkType = defaultType,
                phase = LinkReadinessPhase.CONNECTING,
                reasonCode = null,
                retryAttempt = 0,
                warmingCycle = 0,
                hasEverBeenReady = false,
                canRetry = false
            )
    }

    /**
     * The key is null whenever the link is not READY. distinctUntilChanged therefore fires a
     * refresh on each entry into READY, and again when the key changes while READY. For example, a
     * move from device 17 to 18 while READY refreshes both providers again, while repeated
     * emissions with the same key are ignored.
     */
    private fun observeAuthorizationRefresh(type: RcLinkType) {
        uiScope.launch {
            combine(
                getLinkStateFlow(type),
                AccioWorkRuntime.instance.sessionStateFlow,
                getRemoteManager(type).getConnectionState(),
                AccioWorkRuntime.instance.deviceState
            ) { state, _, _, _ ->
                if (state.phase == LinkReadinessPhase.READY) buildAuthorizationKey(type) else null
            }.distinctUntilChanged().collect { key ->
                if (key != null) {
                    listOf("alibaba", "ali1688").forEach { provider ->
                        uiScope.launch { refreshAuthorization(type, provider, key) }
                    }
                }
            }
        }
    }

    /**
     * joinToString turns null parts into the text "null". For example, host "gw", account "42", no
     * target and space "s1" give "gw|42|null|s1".
     */
    private fun buildAuthorizationKey(type: RcLinkType): String {
        val remote = getRemoteManager(type)
        return listOf(
            WsUrlBuilder.getGatewayHost(),
            AccountSession.current().accountId,
            remote.getTargetDeviceId(),
            AccioWorkRuntime.instance.sessionStateFlow.value.space.stableKey
        ).joinToString("|")
    }
}
