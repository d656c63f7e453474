/*
 * Turns a flow of nullable devices into a flow of online flags by collecting the source through a
 * DeviceOnlineMapper.
 */
package com.galnetra.work.sidebar

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice

class DeviceOnlineFlow(private val flow: Flow<RcPcDevice?>) : Flow<Boolean> {
            override suspend fun collect(collector: FlowCollector<Boolean>) {
                flow.collect(DeviceOnlineMapper(collector))
            }
        }
