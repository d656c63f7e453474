package com.galnetra.work.sdk.aichat.remote

import kotlinx.coroutines.Job

/**
 * Null exactly when vpsConnectionIdle() is true, since both read activeRecoveryJob.
 */
fun RemoteControlManager.vpsInFlightJob(): Job? = activeRecoveryJob
