/*
 * Maps sandbox states, socket states and space snapshots to the text, and often the tone, of each
 * debug line. Status functions pair a label with a WorkEnvironmentDebugTone. Space functions
 * return a plain string and fall back to NONE when there is nothing to show. The PC functions
 * describe only the device that the snapshot's PC link targets, so each device row can call them
 * with its own id.
 */
package unnamed

import com.galnetra.work.home.dialog.WorkEnvironmentDebugTone
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot
import com.galnetra.work.sdk.aichat.remote.model.VpsSandboxStatus
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState

/** Texts and tones of the work environment sheet's debug lines (sandbox, sockets, spaces). */
internal object DebugStatusFormatter {
    private const val NONE = "\u2014"

    /**
     * A null status, meaning no sandbox state is known, gets the NONE placeholder in the muted
     * tone.
     */
    fun cloudSandboxStatus(status: VpsSandboxStatus?): WorkEnvironmentDebugStatus = when (status) {
        VpsSandboxStatus.ACTIVE -> WorkEnvironmentDebugStatus("Sandbox: active", WorkEnvironmentDebugTone.SUCCESS)
        VpsSandboxStatus.WARMING -> WorkEnvironmentDebugStatus("Sandbox: warming", WorkEnvironmentDebugTone.WARNING)
        VpsSandboxStatus.OFFLINE -> WorkEnvironmentDebugStatus("Sandbox: offline", WorkEnvironmentDebugTone.ERROR)
        null -> WorkEnvironmentDebugStatus("Sandbox: $NONE", WorkEnvironmentDebugTone.MUTED)
    }

    /**
     * Reconnecting shows its attempt count and Failed shows its reason. Any state not matched
     * above falls to else and reads as disconnected.
     */
    fun wsStatus(state: WsConnectionState): WorkEnvironmentDebugStatus = when (state) {
        WsConnectionState.Connected -> WorkEnvironmentDebugStatus("WS: connected", WorkEnvironmentDebugTone.SUCCESS)
        WsConnectionState.Connecting -> WorkEnvironmentDebugStatus("WS: connecting", WorkEnvironmentDebugTone.WARNING)
        is WsConnectionState.Reconnecting ->
            WorkEnvironmentDebugStatus("WS: reconnecting (${state.attempt})", WorkEnvironmentDebugTone.WARNING)
        is WsConnectionState.Failed -> WorkEnvironmentDebugStatus("WS: failed ${state.reason}", WorkEnvironmentDebugTone.ERROR)
        else -> WorkEnvironmentDebugStatus("WS: disconnected", WorkEnvironmentDebugTone.MUTED)
    }

    /** The space the remote side reports; only meaningful while its socket is connected. */
    fun vpsSpace(space: RemoteSpaceSnapshot?, state: WsConnectionState): String =
        if (state != WsConnectionState.Connected) NONE else spaceText(space)

    /** Debug rows show for online devices once a snapshot exists, or always when forced. */
    fun shouldShowDebug(forced: Boolean, online: Boolean, hasSnapshot: Boolean): Boolean =
        forced || (online && hasSnapshot)

    /** The PC socket state, for the device the PC link targets; other devices read as idle. */
    fun pcStatus(deviceId: Long, snapshot: AccioWorkDebugConnectionSnapshot): WorkEnvironmentDebugStatus =
        if (snapshot.pcTargetDeviceId == deviceId) {
            wsStatus(snapshot.pcWebSocketState)
        } else {
            // A device that the PC link does not target reads as idle even when the PC socket is
            // connected to another device.
            WorkEnvironmentDebugStatus("WS: idle", WorkEnvironmentDebugTone.MUTED)
        }

    fun pcSpace(deviceId: Long, snapshot: AccioWorkDebugConnectionSnapshot): String =
        if (snapshot.pcTargetDeviceId == deviceId && snapshot.pcWebSocketState == WsConnectionState.Connected) {
            spaceText(snapshot.pcSpace)
        } else {
            NONE
        }

    private fun spaceText(space: RemoteSpaceSnapshot?): String {
        if (space == null) return NONE
        // The name is a non-blank teamName, else storageKey, else "personal". A blank teamName
        // with a null storageKey gives "personal". A non-null storageKey is used even if it is
        // blank.
        val name = space.teamName?.takeIf { it.isNotBlank() } ?: space.storageKey ?: "personal"
        // The role is appended in parentheses only when it is non-blank. For example, teamName
        // "Ops" with role "admin" gives "Ops (admin)", while a blank role leaves just "Ops".
        return space.role?.takeIf { it.isNotBlank() }?.let { "$name ($it)" } ?: name
    }
}
