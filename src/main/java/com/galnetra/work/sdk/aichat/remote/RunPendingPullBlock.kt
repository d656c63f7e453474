package com.galnetra.work.sdk.aichat.remote

/** 在协程中执行 pendingPull 的回调块。 */
private suspend fun runPendingPullBlock(block: () -> Unit) {
    // Runs block directly on the calling coroutine, with no dispatcher switch.
    block()
}
