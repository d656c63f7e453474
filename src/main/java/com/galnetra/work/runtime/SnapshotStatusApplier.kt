package com.galnetra.work.runtime

import com.galnetra.work.sdk.aichat.remote.model.RemoteSpaceSnapshot

/**
 * Only updates sandbox status; applying the snapshot to the space is separate.
 */
internal suspend fun syncSandboxStatus(snapshot: RemoteSpaceSnapshot) {
  AccioWorkRuntime.updateSandboxStatus(snapshot)
}
