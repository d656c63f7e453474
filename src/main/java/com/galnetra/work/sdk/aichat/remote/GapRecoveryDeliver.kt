package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.ws.seq.SeqEvent

/**
 * Each frame goes straight to deliverPendingFrame; the returned lambda cannot suspend.
 */
fun RemoteControlManager.gapRecoveryDeliver(): (SeqEvent) -> Unit = { event ->
    sendFrame(event)
}
