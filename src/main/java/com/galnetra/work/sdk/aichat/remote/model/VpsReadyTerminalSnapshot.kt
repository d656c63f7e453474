package com.galnetra.work.sdk.aichat.remote.model

/**
 * VPS ready trace 终态摘要。
 */
data class VpsReadyTerminalSnapshot(
    val trace: VpsReadyTrace,
    val terminalType: String,
    val reason: String,
    val stage: String?,
    val terminalAtElapsedMs: Long,
)
