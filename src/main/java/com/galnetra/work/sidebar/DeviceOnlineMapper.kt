/*
 * Maps each device to its online flag, passing false for a null device or for one whose online
 * value is not true.
 */
package com.galnetra.work.sidebar

import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import kotlinx.coroutines.flow.FlowCollector

class DeviceOnlineMapper(
        private val collector: FlowCollector<Boolean>
    ) : FlowCollector<RcPcDevice?> {
        override suspend fun emit(value: RcPcDevice?) {
            collector.emit(value?.online == true)
        }
    }
