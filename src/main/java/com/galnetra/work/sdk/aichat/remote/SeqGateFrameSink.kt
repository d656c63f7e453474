package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.ws.seq.PendingFrame

/** seqGate 的帧下发回调：把待下发帧交给 RemoteControlManager.deliverPendingFrame。 */
internal class SeqGateFrameSink(
    private val manager: RemoteControlManager,
) : (PendingFrame) -> Unit {
    override fun invoke(frame: PendingFrame) {
        // Delivers each frame synchronously on the caller's thread, with no buffering here.
        RemoteControlManager.deliverPendingFrame(manager, frame)
    }
}
