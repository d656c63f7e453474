package com.galnetra.work.sidebar

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlinx.coroutines.flow.FlowCollector

/** Collects online status of the currently selected device. */
    class PcOnlineCollector(private val model: SidebarViewModel) : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
            // Ignored unless PC is the selected link type.
            if (model.linkFlow.value != RcLinkType.PC) return
            if (value) {
                // Refresh when the PC is online
                model.performRefresh(RcLinkType.PC)
            }
            // Runs for offline devices too.
            model.refreshPinState()
        }
    }
