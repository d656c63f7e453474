/*
 * Pairs an optional trace with a drop reason, empty by default, and two optional ids.
 */
package com.galnetra.work.sdk.aichat.remote.model

data class VpsReadyTraceTakeResult(
    val trace: VpsReadyTrace? = null,
    val dropReason: String = "",
    val actualConnectionCycleId: String? = null,
    val actualPrepareRequestId: String? = null
)
