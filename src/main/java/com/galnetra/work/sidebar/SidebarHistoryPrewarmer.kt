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
            RcLinkType.PC -> AccioWorkServices.getPcDeviceGateway().isReady()
            RcLinkType.VPS -> AccioWorkServices.getSessionGateway().isVpsReady()
        }
    }

    fun prewarmSelectedLink() {
        // The link is read once, before launching, so the whole job works on the link selected at
        // call time even if the selection changes meanwhile.
        val link = AccioWorkServices.getSessionGateway().selectedLinkType().value
        prewarmScope.launch {
            // A failed peek is ignored so the refresh below still runs.
            runCatching {
                AccioWorkServices.getFeatureCoordinator().peekConversations(link)
            }
            // Peeking needs no ready link, but refreshing does.
            if (!isLinkReady(link)) return@launch
            // A missing cache is passed to the refresh as an empty list.
            val cached = AccioWorkServices.getFeatureCoordinator().getCachedConversations(link).orEmpty()
            runCatching {
                AccioWorkServices.getFeatureCoordinator().refreshConversations(link, cached)
            }.onFailure {
                Objects.toString(link)
            }
        }
    }
}
