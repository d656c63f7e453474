/*
 * Warms the sidebar's conversation history for whichever link type is selected, on a main-thread
 * scope that lives as long as the process. It first peeks conversations from disk. Then, only if
 * that link's device or sandbox is ready, it refreshes from the cached list.
 */
package com.galnetra.work.sidebar

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.session.AccioWorkServices
import java.util.Objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object SidebarHistoryPrewarmer {
    const val LOG_TAG = "AccioWork-SidebarHistoryPrewarm"
    private val prewarmScope = CoroutineScope(Dispatchers.Main.immediate + Job())

    private fun isLinkReady(link: RcLinkType): Boolean {
        return when (link) {
            RcLinkType.PC -> AccioWorkServices.pcDeviceGateway.isDeviceReady()
            RcLinkType.VPS -> AccioWorkServices.sessionGateway.isSandboxActive()
        }
    }

    fun prewarmSelectedLink() {
        // The link is read once, before launching, so a later selection change does not alter a
        // prewarm already running.
        val link = AccioWorkServices.sessionGateway.selectedLinkTypeState.value
        prewarmScope.launch {
            // Both coordinator calls are wrapped because the scope uses a plain Job: an escaping
            // exception would cancel it and block every later prewarm.
            runCatching {
                AccioWorkServices.featureCoordinator.peekConversationsFromDisk(link)
            }
            if (!isLinkReady(link)) return@launch
            val cached = AccioWorkServices.featureCoordinator.getCachedConversations(link).orEmpty()
            runCatching {
                AccioWorkServices.featureCoordinator.refreshConversations(link, cached, true)
            }.onFailure {
                Objects.toString(link)
            }
        }
    }
}
