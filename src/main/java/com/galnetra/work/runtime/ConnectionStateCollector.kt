package com.galnetra.work.runtime

import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.space.SpaceTelemetry

import kotlinx.coroutines.flow.FlowCollector

/**
 * Websocket state collector bound to a single RcLink.
 *
 * On disconnect it cancels the link's pending job, drops the link's cached entries
 * and resets the PC or VPS side. On connect it reloads PC devices for a non-PC link
 * and refreshes the session for the PC link.
 */
internal class ConnectionStateCollector(
  private val link: RcLinkType,
) : FlowCollector<WsConnectionState> {
  override suspend fun emit(value: WsConnectionState) {
    handleConnectionState(value)
  }

  private suspend fun handleConnectionState(state: WsConnectionState) {
    // Any state other than Connected is handled as a disconnect.
    when (state) {
      is WsConnectionState.Connected -> {
        if (link != RcLinkType.PC) {
          AccioWorkRuntime.loadPcDevicesOnReady()
        } else {
          AccioWorkRuntime.refreshSession()
        }
      }
      else -> {
        // Remove and cancel in one step, so no pending job stays in the map.
        AccioWorkRuntime.linkJobs.remove(link)?.cancel()
        AccioWorkRuntime.linkStates.remove(link)
        AccioWorkRuntime.activeLinks.remove(link)
        SpaceTelemetry.clearRuntime(if (link == RcLinkType.PC) "pc" else "vps")
        if (link == RcLinkType.PC) {
          AccioWorkRuntime.setPcReady(false)
        } else {
          // A lost non-PC link switches the runtime to VPS before the optional listener hears of
          // it.
          AccioWorkRuntime.updateSelectedLinkType(RcLinkType.VPS)
          AccioWorkRuntime.vpsDisconnectListener?.onVpsDisconnected()
        }
      }
    }
  }
}
