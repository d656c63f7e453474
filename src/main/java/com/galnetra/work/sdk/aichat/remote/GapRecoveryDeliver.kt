package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.ws.seq.PendingFrame

/**
 * Each frame goes straight to deliverPendingFrame; the returned lambda cannot suspend.
 */
fun RemoteControlManager.gapRecoveryDeliver(): (PendingFrame) -> Unit = { event ->
    deliverPendingFrame(event)
}
