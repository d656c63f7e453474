/*
 * Writes a WsClient summary string to TLog at info level.
 */
package com.galnetra.work.sdk.aichat.remote.websocket

import com.taobao.tao.log.TLog

internal fun WsClient.logSummary(summary: String) {
    // runCatching swallows any logging exception so it never reaches callers.
    runCatching { TLog.logi("AccioWork", "AccioWork-WsClient", summary) }
}
