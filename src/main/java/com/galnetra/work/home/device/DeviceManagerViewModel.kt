/*
 * Thin layer over the shared desktop device gateway taken from AccioWorkServices. Fetching and
 * unpairing suspend and return a Result for the activity to branch on, while pairing and switching
 * start work on the gateway and return immediately, both flagged as user initiated.
 */
package com.galnetra.work.home.device

import androidx.lifecycle.ViewModel
import com.galnetra.android.app.R
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.session.AccioWorkPcDeviceGateway
import com.galnetra.work.session.AccioWorkServices

class DeviceManagerViewModel : ViewModel() {
    val pcDeviceGateway: AccioWorkPcDeviceGateway = AccioWorkServices.pcDeviceGateway

    suspend fun fetchDevices(): Result<List<RcPcDevice>> =
        pcDeviceGateway.fetchDeviceList()

    fun pairDevice(device: RcPcDevice) {
        pcDeviceGateway.connectDevice(device.deviceId, userInitiatedPcConnection = true)
    }

    fun currentDeviceId(): Long? {
        return pcDeviceGateway.getCurrentDeviceSnapshot()?.deviceId
    }

    fun switchDevice(device: RcPcDevice) {
        pcDeviceGateway.selectManualTarget(device.deviceId, userInitiatedPcConnection = true)
    }

    /**
     * Resolves the device to its pairId through the trust pair list, revokes that pair, and then
     * clears the current device if it was the one removed. The result is true only in that case. A
     * failure at any step, including a device missing from the trust list, comes back as a failed
     * Result.
     */
    suspend fun unpairDevice(device: RcPcDevice): Result<Boolean> {
        return runCatching {
            val trustList = pcDeviceGateway.fetchTrustPairList().getOrThrow()
            val pair = trustList.firstOrNull { it.pcDeviceId == device.deviceId }
                ?: throw IllegalStateException(
                    AccioWorkRuntime.getLocalizedString(R.string.work_error_network)
                )
            pcDeviceGateway.revokePairing(pair.pairId).getOrThrow()

            // 判断当前连接设备是否是被解绑的设备
            val isCurrentDevice = pcDeviceGateway.getCurrentDeviceSnapshot()?.deviceId == device.deviceId
            if (isCurrentDevice) {
                pcDeviceGateway.clearCurrentDevice()
            }
            isCurrentDevice
        }
    }

    fun describeError(error: Throwable): String = AccioWorkRuntime.describeError(error)
}
