/*
 * Holds one readiness attempt: its ids, start time, trigger, environment snapshot and latest
 * sandbox status.
 */
package com.galnetra.work.sdk.aichat.remote.model

import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter

/**
 * prepareAttempt defaults to 1 and warmingCycle to 0; the device, session, status and source
 * fields start null.
 */
data class VpsReadyTrace(
    val connectionCycleId: String,
    val startedAtElapsedMs: Long,
    val trigger: String,
    val prepareAttempt: Int = 1,
    val prepareRequestId: String,
    val envAtStart: RemoteEventReporter.RcEnvSnapshot,
    val deviceId: String? = null,
    val sessionId: String? = null,
    val initialSandboxStatus: String? = null,
    val sandboxStatus: String? = null,
    val activeSource: String? = null,
    val warmingCycle: Int = 0
)
