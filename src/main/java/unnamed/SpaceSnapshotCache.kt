package unnamed

import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot

/**
 * Holds the latest [RemoteSpaceSnapshot] accepted for one account, target space and connected PC device.
 */
internal class SpaceSnapshotCache(
    private val account: String,
    private val target: AppSpaceId,
    private val connectedPcDeviceId: String?,
) {
    private var snapshot: RemoteSpaceSnapshot? = null

    fun getSnapshot(): RemoteSpaceSnapshot? = snapshot

    /**
     * True only when account, space and connected device all match. With no connected device,
     * every update is rejected.
     */
    fun updateSnapshotIfMatches(
        snapshot: RemoteSpaceSnapshot,
        accountId: String,
        deviceId: String?,
        appSpace: AppSpaceId,
    ): Boolean {
        if (account != accountId) return false
        if (target != appSpace) return false
        val connected = connectedPcDeviceId ?: return false
        if (deviceId != connected) return false
        // Only snapshots whose identity differs from the target are kept
        if (snapshot.identity == target) return false

        this.snapshot = snapshot
        return true
    }
}
