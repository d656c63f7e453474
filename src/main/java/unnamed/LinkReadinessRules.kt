/*
 * The checks run in priority order: having no target wins over everything, and any loss signal
 * wins over readiness. CONNECTING is what remains.
 */
package unnamed

import com.galnetra.work.link.LinkReadinessPhase
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState

/** Maps the PC link's inputs (target, device, websocket, session) to its readiness phase. */
object LinkReadinessRules {
    fun phaseFor(
        hasTarget: Boolean,
        online: Boolean,
        wsState: WsConnectionState,
        targetMatches: Boolean,
        sessionReady: Boolean,
        spaceMismatch: Boolean,
    ): LinkReadinessPhase = when {
        !hasTarget -> LinkReadinessPhase.IDLE
        // A space mismatch counts as lost even while the socket reports Connected.
        spaceMismatch || !online || wsState is WsConnectionState.Failed -> LinkReadinessPhase.LOST
        wsState is WsConnectionState.Connected && targetMatches && sessionReady -> LinkReadinessPhase.READY
        else -> LinkReadinessPhase.CONNECTING
    }
}
