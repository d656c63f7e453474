package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.ws.seq.Outcome

/** pendingPull 的拉取回调：交给 RemoteControlManager 拉取一次 key 的状态。 */
private suspend fun pullPendingStatus(
    manager: RemoteControlManager,
    key: String,
    resumeFrom: Int,
    streamId: Long,
): Outcome = manager.pullPendingOnce(key, resumeFrom, streamId)
