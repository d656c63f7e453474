package unnamed

import com.galnetra.work.link.PcRestoreDecision
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

/**
 * What a cold start does with the PC recorded from the last session. A usable recorded PC (found
 * in a complete device list, online and paired) is connected: in the foreground when PC was the
 * selected link, in the background when VPS was. A PC start whose recorded device is known to be
 * gone or unusable falls back to VPS; without a recorded device or a complete list nothing changes.
 */
internal object PcRestorePolicy {
    fun decide(
        coldStartSelectedLink: RcLinkType,
        hasRecordedDevice: Boolean,
        deviceListComplete: Boolean,
        deviceFound: Boolean,
        deviceOnline: Boolean,
        devicePaired: Boolean,
    ): PcRestoreDecision {
        if (!hasRecordedDevice || !deviceListComplete) return PcRestoreDecision.KEEP_SELECTION_WITHOUT_PC
        val usable = deviceFound && deviceOnline && devicePaired
        return when (coldStartSelectedLink) {
            RcLinkType.PC ->
                if (usable) PcRestoreDecision.CONNECT_KEEPING_SELECTION else PcRestoreDecision.FALLBACK_TO_VPS
            RcLinkType.VPS ->
                if (usable) PcRestoreDecision.CONNECT_IN_BACKGROUND else PcRestoreDecision.KEEP_SELECTION_WITHOUT_PC
        }
    }
}
