package com.galnetra.work.runtime

/** Where the shown conversation list came from: restored from the cache, and whether loading it failed. */
data class ConversationListState(
    val restoredFromCache: Boolean = false,
    val loadFailed: Boolean = false,
)
