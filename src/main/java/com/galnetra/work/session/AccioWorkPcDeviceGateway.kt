package com.galnetra.work.session

import com.galnetra.work.feature.coordinator.AccioWorkFeatureCoordinator
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.aichat.remote.model.RcTrustPair
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import unnamed.FeatureResult
import unnamed.RcPcDeviceChecks

/**
 * A thin layer over the global AccioWorkRuntime; every instance reads and changes the same shared
 * state. Only fetchCurrentDevice goes through the coordinator.
 */
class AccioWorkPcDeviceGateway(
    private val featureCoordinator: AccioWorkFeatureCoordinator,
) {

    // 状态流取自全局 AccioWorkRuntime
    val pcDevice: StateFlow<RcPcDevice?> = AccioWorkRuntime.deviceState
    /**
     * Read once at construction, so these hold whatever flows the runtime exposed at that moment.
     */
    val pcDevices: StateFlow<List<RcPcDevice>> = AccioWorkRuntime.pcDevices
    internal val pairingState: StateFlow<AccioWorkRuntime.PairingState> = AccioWorkRuntime.pairingState

    /** 判断PC设备是否在线 */
    fun isOnline(): Boolean = AccioWorkRuntime.deviceState.value?.online == true
    /** 判断PC设备是否具备使用AccioWork的能力 */
    fun isDeviceCapable(): Boolean = RcPcDeviceChecks.isDeviceCapable(AccioWorkRuntime.deviceState.value)
    /** 判断PC设备是否在线且已配对 */
    fun isDeviceReady(): Boolean = RcPcDeviceChecks.isDeviceOnlineAndPaired(AccioWorkRuntime.deviceState.value)

    /** 获取当前激活的PC设备ID，没有时为0 */
    fun getActiveDeviceId(): Long = AccioWorkRuntime.deviceState.value?.deviceId ?: 0L

    /** 获取当前PC设备ID，无效时回退到激活设备的ID */
    fun getCurrentDeviceId(): Long? {
        // IDs of 0 or below count as invalid. The current device wins, then the active device. The
        // result is null if neither is valid, unlike getActiveDeviceId, which returns 0.
        AccioWorkRuntime.deviceState.value?.deviceId?.takeIf { it > 0L }?.let { return it }
        return AccioWorkRuntime.deviceState.value?.deviceId?.takeIf { it > 0L }
    }

    /** 获取当前PC显示名称，名称为空时回退到激活设备的名称 */
    fun getDisplayName(): String {
        // Blank names are skipped the same way. The result is an empty string, never null, when
        // neither device has a name.
        AccioWorkRuntime.deviceState.value?.deviceName?.takeUnless { it.isBlank() }?.let { return it }
        return AccioWorkRuntime.deviceState.value?.deviceName?.takeUnless { it.isBlank() } ?: ""
    }

    /**
     * 查询当前PC设备信息（委托 AccioWorkFeatureCoordinator）
     * @param trigger 请求来源标识
     */
    suspend fun fetchCurrentDevice(
        trigger: String? = null,
    ): FeatureResult<RcPcDevice> = featureCoordinator.refreshDeviceCatalog(trigger)

    /**
     * 查询PC设备列表
     * @param trigger 请求来源标识
     * @return Result<List<RcPcDevice>>
     */
    suspend fun fetchDeviceList(trigger: String? = null): Result<List<RcPcDevice>> {
        return fetchCurrentDevice(trigger).resultWithFallback()
    }

    /**
     * 查询可信PC列表。委托 runtime.pcManager.queryTrustPairs。
     */
    suspend fun fetchTrustPairList(): Result<List<RcTrustPair>> = AccioWorkRuntime.pcManager.queryTrustPairList()

    /** 获取当前的设备状态快照 */
    fun getCurrentDeviceSnapshot(): RcPcDevice? = AccioWorkRuntime.deviceState.value

    /** 连接指定的PC设备（委托 AccioWorkRuntime.connectToDevice） */
    fun connectDevice(
        deviceId: Long,
        allowPairing: Boolean = true,
        bootstrapPcFeatures: Boolean = false,
        userInitiatedPcConnection: Boolean = false,
    ): Job = AccioWorkRuntime.connectToDevice(deviceId, allowPairing, bootstrapPcFeatures, userInitiatedPcConnection)

    /** 开启自动连接 */
    fun startAutoConnect(autoConnect: Boolean): Job = AccioWorkRuntime.refreshDevices(autoConnect)

    /** 断开当前PC连接（委托 AccioWorkRuntime.cancelAllJobs） */
    fun disconnect() {
        // Disconnecting cancels all runtime jobs, so the effect is global and not limited to this
        // gateway.
        AccioWorkRuntime.cancelJobs()
    }

    fun clearPairingState() {
        AccioWorkRuntime.cancelPairing()
    }

    fun restoreHomeSnapshot() {
        AccioWorkRuntime.restoreCachedHomeSnapshot()
    }

    suspend fun revokePairing(pairId: Long): Result<Unit> = AccioWorkRuntime.pcManager.revokeTrustPair(pairId)

    fun selectManualTarget(deviceId: Long, userInitiatedPcConnection: Boolean = false) {
        AccioWorkRuntime.selectDevice(deviceId, userInitiatedPcConnection)
    }
}
