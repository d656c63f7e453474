package com.galnetra.work.runtime

import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot

/**
 * The PC space mismatch the runtime currently shows: the PC's space snapshot, whether it came
 * before the link's first verify, and the account and PC device it belongs to.
 */
class ActiveNotice(
    private var snapshot: RemoteSpaceSnapshot? = null,
    var initial: Boolean = true,
    var accountId: String? = null,
    var deviceId: String? = null,
) {
    fun snapshotValue(): RemoteSpaceSnapshot? = snapshot

    /** Forgets the snapshot, account and device, back to the empty notice. */
    fun clear() {
        snapshot = null
        initial = true
        accountId = null
        deviceId = null
    }
}
