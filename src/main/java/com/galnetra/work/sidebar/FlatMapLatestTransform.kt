/*
 * Forwards every agent list from the runtime flow for the given link type, suspending until that
 * flow completes or is cancelled.
 */
package com.galnetra.work.sidebar

import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

suspend fun FlowCollector<List<AgentVO>>.FlatMapLatestTransform(model: SidebarViewModel, type: RcLinkType) {
                emitAll(model.accioWorkRuntime.getAgentsFlowFor(type))
            }
