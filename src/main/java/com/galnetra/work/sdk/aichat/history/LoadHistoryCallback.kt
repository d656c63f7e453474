package com.galnetra.work.sdk.aichat.history

/** Outcome of a history load: how many messages were applied and whether older ones exist. */
interface LoadHistoryCallback {
    fun onSuccess(count: Int, hasMore: Boolean?)

    fun onError(error: Exception)
}
