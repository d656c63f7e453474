/*
 * Chooses how to treat a failed WebSocket prepare step, checking in order: already connected,
 * handshake running, stale request, otherwise mark it failed.
 */
package unnamed

import com.galnetra.work.sdk.aichat.remote.websocket.WsPrepareFailureDecision

object WsPrepareFailurePolicy {
    fun decide(
        isConnected: Boolean,
        isHandshakeInFlight: Boolean,
        failedPrepareRequestId: String?,
        currentPrepareRequestId: String?,
    ): WsPrepareFailureDecision {
        return when {
            isConnected -> WsPrepareFailureDecision.IGNORE_ALREADY_CONNECTED
            isHandshakeInFlight -> WsPrepareFailureDecision.IGNORE_HANDSHAKE_IN_FLIGHT
            // The failure is stale only when both IDs exist and differ; if either ID is null, the
            // failure is marked.
            failedPrepareRequestId != null && currentPrepareRequestId != null &&
                failedPrepareRequestId != currentPrepareRequestId -> WsPrepareFailureDecision.IGNORE_STALE_PREPARE
            else -> WsPrepareFailureDecision.MARK_FAILED
        }
    }
}
