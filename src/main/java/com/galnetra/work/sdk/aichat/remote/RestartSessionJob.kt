/*
 * Delegates a session restart for the given trigger to the manager.
 */
package com.galnetra.work.sdk.aichat.remote

/** restartVpsSession 的重启任务：按 trigger 刷新会话。 */
private suspend fun restartSessionJob(
    manager: RemoteControlManager,
    trigger: String,
) {
    manager.restartVpsSession(trigger)
}
