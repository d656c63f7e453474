package com.galnetra.work.runtime

/**
 * bootstrapAppSpace 第 7 步：账号未变时，把两个连接管理器中已有的 snapshot 重新应用到运行期。
 */
suspend fun bootstrapAppSpaceStep7(accountId: String) {
    // Cached snapshots are reapplied only while the runtime account still matches.
    if (AccioWorkRuntime.currentAccountId != accountId) {
        return
    }
    // Each manager is handled independently; a null snapshot only skips that side.
    AccioWorkRuntime.pcManager.latestSpaceSnapshot()?.let { snapshot ->
        AccioWorkRuntime.applySpaceSnapshot(snapshot)
    }
    AccioWorkRuntime.vpsManager.latestSpaceSnapshot()?.let { snapshot ->
        AccioWorkRuntime.applyVpsSnapshot(snapshot)
    }
}
