package unnamed

import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState

/** The state of both work links at one moment, for the debug panel. */
data class DebugConnectionSnapshot(
    val vpsStatus: VpsSandboxStatus?,
    val vpsState: WsConnectionState,
    val vpsDeviceId: String?,
    val pcDeviceId: Long?,
    val pcState: WsConnectionState,
    val activeSessionId: String?,
    val vpsRemoteSnapshot: RemoteSpaceSnapshot?,
    val pcRemoteSnapshot: RemoteSpaceSnapshot?,
    val vpsDeviceName: String?,
)
