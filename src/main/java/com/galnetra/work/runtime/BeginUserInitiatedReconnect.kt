package com.galnetra.work.runtime

/**
 * 用户发起重连时恢复连接。
 */
suspend fun beginUserInitiatedReconnect() {
    // Delegates straight to the runtime, with no bound-device or kicked-session check here.
    AccioWorkRuntime.restoreConnection()
}
