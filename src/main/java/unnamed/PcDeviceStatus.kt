package unnamed

import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice

/** Online/paired checks of the selected PC device; a missing device is neither. */
object PcDeviceStatus {
    fun isDeviceOnlineAndPaired(device: RcPcDevice?): Boolean =
        device != null && device.online && device.paired

    fun isUnpaired(device: RcPcDevice?): Boolean = device != null && !device.paired
}
