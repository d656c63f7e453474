package com.galnetra.work.sdk.aichat.remote.model

/** One page of a meta query: the server version, the parsed items (null when absent) and whether it changed. */
data class MetaQueryResult<T>(
    val version: Long,
    val data: List<T>?,
    val hasUpdate: Boolean,
)
