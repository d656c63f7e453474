/*
 * Backs the screen that switches between PC and VPS links. The flows it exposes come from the
 * session gateway, the device gateway and the runtime, and the only state of its own is a
 * main-thread coroutine scope, cancelled in onCleared. A switch runs selectLinkType: it
 * disconnects, loads the catalog, connects VPS when needed, then calls bootstrapLinkType, which
 * picks a preferred agent and bootstraps the session. After a PC connection job ends, the
 * bootstrap runs again, but only if PC is still the link type.
 */
package com.galnetra.work.home

import androidx.lifecycle.ViewModel
import com.galnetra.work.link.LinkReason
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.session.AccioWorkPcDeviceGateway
import com.galnetra.work.session.AccioWorkServices
import com.galnetra.work.session.AccioWorkSessionGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import unnamed.AccioWorkDebugConnectionSnapshot
import unnamed.SelectedAgentStore
import unnamed.SessionStore

// 文件定位：PC/VPS 环境切换的 ViewModel，负责设备列表、连接决策与 link 类型调度。
class WorkEnvironmentViewModel : ViewModel() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs
     * launched code at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val sessionGateway: AccioWorkSessionGateway = AccioWorkServices.sessionGateway
    private val pcDeviceGateway: AccioWorkPcDeviceGateway = AccioWorkServices.pcDeviceGateway
    val linkTypeFlow: StateFlow<RcLinkType> = sessionGateway.selectedLinkTypeState
    val eventFlow: SharedFlow<AccioWorkRuntime.PcRegionMismatch> = AccioWorkRuntime.instance.getPairingEvents()
    val pairingStateFlow: StateFlow<AccioWorkRuntime.PairingState> = pcDeviceGateway.pairingState

    fun getRuntimeState(): AccioWorkDebugConnectionSnapshot? = AccioWorkRuntime.instance.buildStateSnapshot()

    /**
     * Merges the current device and the device list by deviceId and drops ids of zero or below.
     * Sorting puts online before offline, then paired, then names compared without case (a null
     * name counts as empty), then id. For example, an online unpaired "b" sorts before an offline
     * paired "a".
     */
    fun getSortedPcDevices(): List<RcPcDevice> {
        val devices = linkedMapOf<Long, RcPcDevice>()
        // The current device goes in first, so a list entry with the same id replaces it.
        pcDeviceGateway.pcDevice.value?.takeIf { it.deviceId > 0 }?.let { devices[it.deviceId] = it }
        pcDeviceGateway.pcDevices.value.forEach { device ->
            if (device.deviceId > 0) {
                devices[device.deviceId] = device
            }
        }
        return devices.values
            .sortedWith(
                compareByDescending<RcPcDevice> { it.online }
                    .thenByDescending { it.paired }
                    .thenBy { it.deviceName.orEmpty().lowercase() }
                    .thenBy { it.deviceId }
            )
    }

    fun getPairingState(): StateFlow<AccioWorkRuntime.PairingState> = pairingStateFlow

    fun getRuntimeEvents(): SharedFlow<AccioWorkRuntime.PcRegionMismatch> = eventFlow

    fun getLinkType(): StateFlow<RcLinkType> = linkTypeFlow

    fun getSelectedDeviceId(): Long? = pcDeviceGateway.pcDevice.value?.deviceId

    fun bootstrapLinkType(linkType: RcLinkType) {
        // 按 link 类型恢复代理选择：优先会话记录的代理，其次本地选择，最后使用最近代理快照。
        val scopeKey = if (linkType == RcLinkType.VPS) "vps" else "pc:${sessionGateway.getPcId(linkType) ?: "unselected"}"
        // Without an app context the local choice is null and the fallback moves on to the next
        // source.
        val localSelectedId = AccioWorkRuntime.instance.appContext()?.let { context ->
            SelectedAgentStore(context).getSelectedAgent(SessionStore.getInstance().userId, scopeKey)
        }
        // All three sources can be null, and then bootstrap gets a null agent id.
        val preferredAgentId = (sessionGateway.getStoredAgentId(linkType) ?: localSelectedId ?: sessionGateway.getLastAgentSnapshot(linkType)?.id)
        scope.launch {
            sessionGateway.bootstrap(linkType, preferredAgentId)
        }
    }

    suspend fun refreshDevices(): List<RcPcDevice> {
        // join suspends until the auto-connect job finishes, so the list read afterwards reflects
        // the refresh.
        pcDeviceGateway.startAutoConnect(false).join()
        return getSortedPcDevices()
    }

    fun disconnectPcDevice() {
        pcDeviceGateway.disconnect()
    }

    fun connectPcDevice(device: RcPcDevice, userInitiated: Boolean) {
        // PC features are not bootstrapped during the connection; the agent bootstrap below runs
        // after the job completes.
        val task = pcDeviceGateway.connectDevice(deviceId = device.deviceId, bootstrapPcFeatures = false, userInitiatedPcConnection = userInitiated)
        scope.launch {
            task.join()
            // The link type is read after the join, since it may have changed while the connection
            // was running.
            if (getLinkType().value == RcLinkType.PC) {
                bootstrapLinkType(RcLinkType.PC)
            }
        }
    }

    fun handleDeviceUpdate(device: RcPcDevice) {
        // 当已选中的 PC 设备在线且已配对时，自动切换到 PC 并复用其 deviceId 发起连接。
        val selectedId = getSelectedDeviceId()
        if (!device.online || !device.paired || selectedId == null || selectedId != device.deviceId) {
            return
        }
        // Bootstrapping is left to connectPcDevice, which does it after the connection job
        // finishes.
        selectLinkType(RcLinkType.PC, bootstrapFeatures = false)
        connectPcDevice(device, userInitiated = false)
    }

    override fun onCleared() {
        // Cancels any bootstraps and catalog loads still running before the ViewModel is torn
        // down.
        scope.cancel()
        super.onCleared()
    }

    /**
     * 统一处理 link 类型切换，触发目录初始化与连接恢复。
     */
    fun selectLinkType(linkType: RcLinkType, bootstrapFeatures: Boolean = true) {
        // Disconnects the target link type before anything else starts.
        sessionGateway.disconnect(linkType)
        scope.launch {
            // Catalog loading is launched without waiting, so it can finish after the bootstrap
            // below has started.
            AccioWorkServices.featureCoordinator.ensureAgentDisplayCatalog(linkType)
        }
        // Only VPS updates the runtime's selected link type and connects here; a PC connection
        // goes through connectPcDevice.
        if (linkType == RcLinkType.VPS) {
            AccioWorkRuntime.instance.updateSelectedLinkType(linkType)
            sessionGateway.connectVpsLink(LinkReason.USER_SELECT)
        }
        if (bootstrapFeatures) {
            bootstrapLinkType(linkType)
        }
    }

}
