/*
 * Sends the UI tracking event only when asked, then logs the summary with the simple class name of
 * any failure from that send.
 */
package com.galnetra.work.sdk.aichat.remote

import com.taobao.tao.log.TLog

/** handleVpsSandboxStatus 的 best-effort UT 上报，并记录上报异常类型。 */
@Suppress("TooGenericExceptionCaught")
private suspend fun reportVpsSandboxStatus(
    shouldReportUt: Boolean,
    params: Map<String, String>,
    manager: RemoteControlManager,
    summary: String,
) {
    val utError =
        if (shouldReportUt) {
            runCatching { RemoteEventReporter.trackUiEvent(":::accio_vps.status_cost_exp", params) }.exceptionOrNull()
        } else {
            null
        }
    // Logging is wrapped too, so neither step throws, and the error type is empty when nothing was
    // sent or the send succeeded.
    runCatching { TLog.logi("AccioWork", manager.getClientId().orEmpty(), "$summary utErrorType=${utError?.javaClass?.simpleName.orEmpty()}") }
}
