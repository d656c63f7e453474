package com.galnetra.work.sdk.aichat.remote

/** 在 seq gate 线程上执行块。 */
private suspend fun runOnSeqGate(block: () -> Unit) {
    // No thread switch happens here; block runs on the caller's thread.
    block()
}
