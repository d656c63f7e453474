package com.galnetra.work.sdk.aichat.remote

import kotlinx.coroutines.Job

/** 准备 VPS 重连凭证前等待在途任务结束；没有在途任务时返回 null。 */
private suspend fun awaitReconnectInFlight(inFlight: Job?): Unit? {
    // A null job returns null at once; otherwise suspends until completion.
    return inFlight?.join()
}
