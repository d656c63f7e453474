package com.galnetra.work.runtime

import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot

/**
 * Hands the snapshot unchanged to applySnapshotToSpace; no filtering happens here.
 */
internal suspend fun applySnapshotToDefaultSpace(snapshot: RemoteSpaceSnapshot) {
  AccioWorkRuntime.applySnapshotToSpace(snapshot)
}
