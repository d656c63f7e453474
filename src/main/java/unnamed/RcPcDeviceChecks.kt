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

    /** A PC that is online can take AccioWork requests, paired already or ready to pair. */
    fun isDeviceCapable(device: RcPcDevice?): Boolean =
        device != null && device.online

    fun matchesOnlinePaired(online: Boolean, paired: Boolean): Boolean =
        online && paired
}
