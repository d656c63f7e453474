/*
 * Holds one remote-control link's type, its manager, an optional target device, and flags for
 * whether commands and the WebSocket are ready.
 */
package unnamed

import com.galnetra.work.sdk.aichat.remote.RemoteControlManager
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType

data class LinkContext(
    val linkType: RcLinkType,
    val manager: RemoteControlManager,
    val targetDeviceId: String?,
    val commandReady: Boolean,
    val wsReady: Boolean,
)
