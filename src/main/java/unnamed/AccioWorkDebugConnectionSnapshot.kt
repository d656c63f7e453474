/*
 * Immutable value holding the VPS sandbox status, ID, version and image ID, the PC target device
 * ID, each side's WebSocket state, and optional space snapshots that default to null.
 */
package unnamed

import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState

data class AccioWorkDebugConnectionSnapshot(
    val vpsSandboxStatus: VpsSandboxStatus?,
    val vpsWebSocketState: WsConnectionState,
    val vpsSandboxId: String?,
    val pcTargetDeviceId: Long?,
    val pcWebSocketState: WsConnectionState,
    val vpsVersion: String?,
    val vpsSpace: RemoteSpaceSnapshot? = null,
    val pcSpace: RemoteSpaceSnapshot? = null,
    val vpsImageId: String? = null
)
