package com.galnetra.work.sdk.aichat.remote

/** A scheduled probe loop; cancel() stops it. */
fun interface VpsConnectionProbeTask {
    fun cancel()
}
