/*
 * Immutable snapshot of one link: its type, optional target device, WebSocket state and two
 * readiness flags.
 */
package unnamed

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState

data class LinkInstanceState(
    val linkType: RcLinkType,
    val targetDeviceId: String?,
    val wsState: WsConnectionState,
    val commandReady: Boolean,
    val wsReady: Boolean
)
