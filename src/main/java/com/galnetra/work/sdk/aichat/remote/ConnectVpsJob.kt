package com.galnetra.work.sdk.aichat.remote

import kotlinx.coroutines.launch

/**
 * Returns the launched Job at once without waiting for resolveSessionId.
 */
fun RemoteControlManager.connectVpsJob(trigger: String) = scope.launch {
    runVpsConnect(trigger)
}
