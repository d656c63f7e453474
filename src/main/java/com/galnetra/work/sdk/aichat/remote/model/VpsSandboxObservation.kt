/*
 * One sandbox status reading with an optional active source and an epoch.
 */
package com.galnetra.work.sdk.aichat.remote.model

data class VpsSandboxObservation(
    val status: VpsSandboxStatus,
    val activeSource: String?,
    val epoch: Long
)
