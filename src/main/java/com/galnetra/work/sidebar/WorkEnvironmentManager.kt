package com.galnetra.work.sidebar

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.session.AccioWorkServices

/** Whether the sidebar has a work environment to show in its header. */
internal object WorkEnvironmentManager {
    /** The cloud link always has one; the PC link only once a device is known. */
    fun hasDisplayedEnvironment(): Boolean =
        AccioWorkServices.sessionGateway.selectedLinkTypeState.value == RcLinkType.VPS ||
            AccioWorkServices.pcDeviceGateway.getCurrentDeviceSnapshot() != null
}
