package com.galnetra.work.runtime

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.StringRes
import com.galnetra.android.app.R
import com.galnetra.work.aichat.bridge.RemoteControlTransport
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.runtime.vo.ConversationVO
import com.galnetra.work.sdk.aichat.remote.RemoteSessionStore
import com.galnetra.work.sdk.aichat.remote.model.RcConnectionToken
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import unnamed.AgentCatalogState
import unnamed.CatalogItem
import unnamed.DeviceDecisionTracker
import unnamed.JobFactory
import unnamed.LinkState
import unnamed.NetworkErrorCodes
import unnamed.SpaceSnapshotCache
import unnamed.WorkLifecycleToken
import unnamed.WorkLifecycleTokenRegistry
import unnamed.WorkspaceRuntimeTracker
import unnamed.n33

object AccioWorkRuntime {
    private const val lastDevicePairedKey = "last_device_paired"

    private const val conversationListRawPrefix = "conversation_list_raw_"
    private const val bypassSandboxPrefix = "bypass_sandbox_"

    private const val conversationPageSize = 20
    private const val MAX_ATTEMPTS = 10
    private const val TIMEOUT_MILLIS: Long = 5_000

    private var application: Application? = null
    private lateinit var vpsTransport: RemoteControlTransport
    private val mainHandler = Handler(Looper.getMainLooper())
    private val ioScope = CoroutineScope(JobFactory.c() + n33.c())
    private val tokenStore = WorkLifecycleTokenRegistry()
    private val regionChecker = DeviceDecisionTracker()
    private val pairingState = MutableStateFlow<PairingState>(PairingState.Idle)
    private lateinit var pcReady: MutableStateFlow<Boolean>
    private lateinit var homeReady: StateFlow<Boolean>

    private lateinit var connectionEnabled: MutableStateFlow<Boolean>
    private val linkStates = mutableMapOf<RcLinkType, LinkState>()
    private val linkDeviceIds = mutableMapOf<RcLinkType, String>()
    private lateinit var pcDeviceState: MutableStateFlow<RcPcDevice?>
    private lateinit var cachedPcDevice: MutableStateFlow<CachedPcDevice?>

    private lateinit var pcDevices: MutableStateFlow<List<RcPcDevice>>
    private lateinit var vpsSandboxState: MutableStateFlow<VpsSandboxStatus?>
    private lateinit var sandboxStatus: StateFlow<VpsSandboxStatus?>
    private lateinit var agents: MutableStateFlow<List<AgentVO>>
    private lateinit var agentFlows: Map<RcLinkType, MutableStateFlow<List<AgentVO>>>
    private var cachedSessionState: SpaceSnapshotCache? = null
    private lateinit var agentResultsByLink: Map<RcLinkType, MutableStateFlow<AgentCatalogState>>
    private lateinit var connectionFlags: MutableStateFlow<ConnectionFlags>
    private lateinit var bootstrapStateFlow: MutableStateFlow<AgentsPaging>
    private lateinit var conversations: MutableStateFlow<List<ConversationVO>>
    private lateinit var unreadCounts: MutableStateFlow<Map<String, Int>>
    private lateinit var badgeCounts: MutableStateFlow<Map<String, Int>>
    private lateinit var dateLoadedCounts: MutableStateFlow<Map<String, Int>>
    private lateinit var models: MutableStateFlow<List<CatalogItem>>
    private lateinit var modelsByLink: Map<RcLinkType, MutableStateFlow<List<CatalogItem>>>
    private lateinit var bypassSandboxState: MutableStateFlow<Boolean>
    private lateinit var itemStatesByLink: Map<RcLinkType, MutableStateFlow<Map<String, GroupState>>>
    private lateinit var detailsByLink: Map<RcLinkType, MutableStateFlow<DetailState?>>
    private lateinit var trackedKeys: Set<String>
    private var pairingJob: Job? = null
    private var connectJob: Job? = null
    @Volatile
    private var activeNotice: Notice? = null
    @Volatile
    private var linkTypeListener: ((RcLinkType) -> Unit)? = null

    // Drops every connection, cached device and per-link state back to its initial value.
    private fun resetAllState(reason: String) {
        connectionEnabled.value = false
        // Access to linkDeviceIds is synchronised on the map itself, so any other reader or writer
        // must lock the same object.
        synchronized(linkDeviceIds) {
            linkDeviceIds.clear()
        }
        pairingJob?.cancel()
        pairingJob = null
        cachedSessionState = null
        RemoteSessionStore.clear()
        trackEvent(reason)
        shutdownJobs()
        // Both sessions are closed before their caches, target ids and callbacks are cleared.
        getPcManager().closeSession()
        getVpsManager().closeSession()
        getPcManager().clearCaches()
        getVpsManager().clearCaches()
        getPcManager().setTargetDeviceId(null)
        getVpsManager().setTargetDeviceId(null)
        getPcManager().setSessionCallback(null)
        getVpsManager().setSessionCallback(null)
        pcDeviceState.value = null
        cachedPcDevice.value = null
        pcDevices.value = emptyList()
        vpsSandboxState.value = null
        pairingState.value = PairingState.Idle
        agents.value = emptyList()
        for (flow in agentFlows.values) {
            flow.value = emptyList()
        }
        for (flow in agentResultsByLink.values) {
            flow.value = AgentCatalogState()
        }
        conversations.value = emptyList()
        unreadCounts.value = emptyMap()
        badgeCounts.value = emptyMap()
        dateLoadedCounts.value = emptyMap()
        bootstrapStateFlow.value = AgentsPaging()
        connectionFlags.value = ConnectionFlags()
        // Model catalogs reset to the default list rather than to empty, so observers always see a
        // selectable set.
        models.value = CatalogItem.defaultList()
        for (flow in modelsByLink.values) {
            flow.value = CatalogItem.defaultList()
        }
        for (flow in itemStatesByLink.values) {
            flow.value = emptyMap()
        }
        for (flow in detailsByLink.values) {
            flow.value = null
        }
        bypassSandboxState.value = false
        regionChecker.clear()
    }

    fun observeSandboxStatus(): StateFlow<VpsSandboxStatus?> = sandboxStatus

    fun setLinkTypeListener(listener: ((RcLinkType) -> Unit)?) {
        this.linkTypeListener = listener
    }

    fun releaseToken(token: WorkLifecycleToken) {
        tokenStore.release(token)
    }

    fun getVpsTransport(): RemoteControlTransport = vpsTransport

    /**
     * Picks the selected PC in priority order: none if nothing is online, the current device
     * refreshed with its newest entry, the only online device, then the last paired one. If none
     * of these match, the selection is left unchanged, even if that device is offline.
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
        if (onlineDevices.size == 1) {
            pcDeviceState.value = onlineDevices.first()
            return
        }
        val pairedDeviceId = lastPairedDeviceId()
        // A stored id of zero or less counts as no paired device, so this fallback is skipped.
        if (pairedDeviceId > 0) {
            val paired = onlineDevices.firstOrNull { it.deviceId == pairedDeviceId }
            if (paired != null) {
                pcDeviceState.value = paired
            }
        }
    }

    /**
     * Also reports the "pc" readiness to WorkspaceRuntimeTracker, so both views of it stay in
     * step.
     */
    fun setPcReady(ready: Boolean) {
        pcReady.value = ready
        WorkspaceRuntimeTracker.updateReady("pc", ready)
    }

    fun connectToDevice(
        deviceId: Long,
        allowPairing: Boolean,
        bootstrapPcFeatures: Boolean,
        userInitiatedPcConnection: Boolean
    ): Job {
        trackEvent("connect_to_device_requested", deviceId)
        val linkType = RcLinkType.PC

        // A user-started connection first drops the existing PC link for this device before the
        // new attempt runs.
        if (userInitiatedPcConnection) {
            disconnectLink(linkType, deviceId.toString())
        }

        // Only the most recent connect attempt keeps running. The earlier job is cancelled before
        // the new one is launched and stored.
        connectJob?.cancel()
        return ioScope.launch {
            runConnectToDevice(deviceId, userInitiatedPcConnection, allowPairing, bootstrapPcFeatures)
        }.also { job ->
            connectJob = job
        }
    }

    // Resets the PC session unless it is already idle with no target and the same pairing message.
    private fun checkPairingState(trigger: String, checkId: String) {
        val device = pcDeviceState.value
        val mismatchMessage = regionMismatchMessage(device?.packageRegion)
        val hasTarget = !getPcManager().getTargetDeviceId().isNullOrBlank()
        val shouldReset = hasTarget ||
            getPcManager().getConnectionState().value !is WsConnectionState.Disconnected ||
            pairingState.value != PairingState.Failed(mismatchMessage)
        if (shouldReset) {
            getPcManager().closeSession()
            getPcManager().setTargetDeviceId(null)
            // Storing this exact Failed value lets a repeat call with the same message, no target
            // and a disconnected socket skip the reset.
            pairingState.value = PairingState.Failed(mismatchMessage)
            return
        }
    }

    /**
     * CLIENT_UPGRADE_REQUIRED becomes a localized prompt. Any other error shows its own message,
     * or an empty string when it has none.
     */
    fun toUserMessage(error: Throwable): String {
        return when ((error as? RemoteCommandException)?.errorCode) {
            "CLIENT_UPGRADE_REQUIRED" -> {
                getLocalizedString(R.string.work_plugin_enable_on_pc_toast)
            }
            else -> error.message.orEmpty()
        }
    }

    fun showToast(@StringRes resId: Int) {
        // Quietly does nothing until the application is set. The toast is posted to the main
        // looper, so this can be called from any thread.
        val app = application ?: return
        val context: Context = app.applicationContext ?: return
        mainHandler.post { displayToast(context, resId) }
    }

    private fun onDeviceOffline() {
        trackEvent("device_offline_received")
        showToast(R.string.work_device_offline_notify_toast)
        shutdownJobs()

        val targetDeviceId = getPcManager().getTargetDeviceId()
        val targetId = targetDeviceId?.toLongOrNull()
        // Falls back from the selected device, to the listed device whose id matches the numeric
        // target id, to a device rebuilt from the cache. A target id that is not numeric skips the
        // list lookup.
        val matchedDevice = pcDeviceState.value
            ?: pcDevices.value.firstOrNull { targetId != null && it.deviceId == targetId }
            ?: cachedPcDevice.value?.let { cached ->
                RcPcDevice().apply {
                    deviceId = cached.deviceId
                    deviceName = cached.deviceName
                    paired = true
                    packageRegion = cached.packageRegion
                }
            }
        val updatedDevice = matchedDevice?.copyAsOfflinePaired()
        if (updatedDevice != null) {
            savePairedDevice(updatedDevice)
            pcDevices.value = pcDevices.value.map { device ->
                if (device.deviceId == updatedDevice.deviceId) updatedDevice else device
            }
        }
        // This is assigned even when no device was found, which clears the selection.
        pcDeviceState.value = updatedDevice

        pairingState.value = PairingState.Idle
        restoreHomeListCacheIfMissing(updatedDevice?.deviceId?.toString())
        trackEvent("device_offline_state_applied", updatedDevice?.deviceId)
    }

    fun observeLinkSnapshot(linkType: RcLinkType): StateFlow<DetailState?> {
        // getValue throws NoSuchElementException if no flow was registered for this link type.
        return detailsByLink.getValue(linkType).asStateFlow()
    }

    /**
     * A positive retry delay is put into the message, e.g. 30 gives the "retry" text with 30
     * seconds. Zero, a negative value or a missing application gives the generic refusal text.
     */
    private fun connectionRefusedMessage(retryAfterSeconds: Long): String {
        return if (retryAfterSeconds > 0) {
            application?.getString(R.string.work_error_connection_refused_retry, retryAfterSeconds)
                ?: getLocalizedString(R.string.work_error_connection_refused)
        } else {
            getLocalizedString(R.string.work_error_connection_refused)
        }
    }

    private fun onDeviceUnpaired() {
        trackEvent("device_unpaired_received")
        showToast(R.string.work_device_unpaired_notify_toast)
        shutdownJobs()
        val targetDeviceId = getPcManager().getTargetDeviceId()
        val targetId = targetDeviceId?.toLongOrNull()
        // Same lookup as the offline path, but a device rebuilt from the cache is not marked as
        // paired here.
        val matchedDevice = pcDeviceState.value
            ?: pcDevices.value.firstOrNull { targetId != null && it.deviceId == targetId }
            ?: cachedPcDevice.value?.let { cached ->
                RcPcDevice().apply {
                    deviceId = cached.deviceId
                    deviceName = cached.deviceName
                    packageRegion = cached.packageRegion
                }
            }
        val updatedDevice = matchedDevice?.copyDeviceUnpaired()
        if (updatedDevice != null) {
            savePairedDevice(updatedDevice, true)
            pcDevices.value = pcDevices.value.map { device ->
                if (device.deviceId == updatedDevice.deviceId) updatedDevice else device
            }
        }
        pcDeviceState.value = updatedDevice

        pairingState.value = PairingState.Idle
        restoreHomeListCacheIfMissing(updatedDevice?.deviceId?.toString())
        trackEvent("device_unpaired_state_applied", updatedDevice?.deviceId)
    }

    // Polls every 5 s for up to 60 s until a token arrives or a terminal error is reported.
    private suspend fun pollForConnectionToken(deviceId: Long): ConnectionTokenPollResult {
        val start = System.currentTimeMillis()
        trackEvent("poll_connection_token_start", deviceId)
        var attempt = 0
        while (System.currentTimeMillis() - start < 60_000L) {
            delay(5_000L)
            attempt++
            val result = getPcManager().getConnectionToken(deviceId)
            if (result.isSuccess) {
                val elapsed = System.currentTimeMillis() - start
                trackEvent("poll_connection_token_success", deviceId, "attempt=$attempt elapsedMs=$elapsed")
                val token: RcConnectionToken = result.getOrThrow()
                return ConnectionTokenPollResult.Success(token)
            }
            // Errors of any other type leave commandError null. Their errorCode is then logged as
            // empty and null is passed to the terminal check.
            val commandError = result.exceptionOrNull() as? RemoteCommandException
            val errorCode = commandError?.errorCode.orEmpty()
            val retryAfter = commandError?.retryAfterSeconds ?: 0L
            trackEvent(
                "poll_connection_token_waiting",
                deviceId,
                "attempt=$attempt errorCode=$errorCode retryAfter=$retryAfter message=${result.exceptionOrNull()?.message.orEmpty()}"
            )
            if (NetworkErrorCodes.isTerminal(commandError?.errorCode)) {
                val elapsed = System.currentTimeMillis() - start
                trackEvent("poll_connection_token_terminal", deviceId, "attempt=$attempt elapsedMs=$elapsed errorCode=$errorCode")
                // A terminal error keeps its exception. A plain timeout returns Failed(null), so
                // callers can tell the two cases apart.
                return ConnectionTokenPollResult.Failed(commandError)
            }
        }
        val elapsed = System.currentTimeMillis() - start
        trackEvent("poll_connection_token_timeout", deviceId, "elapsedMs=$elapsed")
        return ConnectionTokenPollResult.Failed(null)
    }

    fun observeItemStates(linkType: RcLinkType): StateFlow<Map<String, GroupState>> {
        return itemStatesByLink.getValue(linkType).asStateFlow()
    }

    fun clearNotice(notice: Notice) {
        // Clears only if the given notice is still the active one, so a newer notice set in the
        // meantime is kept.
        if (activeNotice == notice) {
            activeNotice = null
        }
    }
}
