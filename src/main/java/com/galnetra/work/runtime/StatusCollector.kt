/*
 * Reacts to app-space state updates by reconnecting all runtime connections, without reading the
 * emitted value.
 */
package com.galnetra.work.runtime

import kotlinx.coroutines.flow.FlowCollector
import unnamed.AppSpaceState

/**
 * 收到新的 AppSpaceState 时，若当前会话处于活跃状态则恢复连接。
 */
object StatusCollector : FlowCollector<AppSpaceState> {
    override suspend fun emit(value: AppSpaceState) {
        // Updates that arrive before the runtime starts are ignored, not queued.
        if (AccioWorkRuntime.isStarted()) {
            AccioWorkRuntime.reconnectAll()
        }
    }
}
