package com.galnetra.work.runtime

/**
 * bootstrapAppSpace 第 6 步：恢复连接。
 */
suspend fun bootstrapAppSpaceStep6() {
    // Same call as a user-initiated reconnect; only its place in the sequence differs.
    AccioWorkRuntime.restoreConnection()
}
