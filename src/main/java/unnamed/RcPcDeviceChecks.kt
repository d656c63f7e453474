package unnamed

import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice

object RcPcDeviceChecks {

    /**
     * A null device is never reported as online.
     */
    fun isOnlineAndUnpaired(device: RcPcDevice?): Boolean =
        device != null && device.online && !device.paired

    fun isDeviceOnlineAndPaired(device: RcPcDevice?): Boolean =
        device != null && matchesOnlinePaired(device.online, device.paired)

    fun matchesOnlinePaired(online: Boolean, paired: Boolean): Boolean =
        online && paired
}
