/*
 * Adapts the manager into a frame callback, so each invoked SeqEvent goes straight to
 * manager.sendFrame.
 */
package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.ws.seq.SeqEvent

/** seqGate 的帧下发回调：把待下发帧交给 RemoteControlManager.deliverPendingFrame。 */
internal class SeqGateFrameSink(
    private val manager: RemoteControlManager,
) : (SeqEvent) -> Unit {
    override fun invoke(frame: SeqEvent) {
        manager.sendFrame(frame)
    }
}
