/*
 * Reacts to one link readiness update. It first checks that the run for this account and input has
 * not been stopped, then sets the stage from the link phase, and finally reports whether the link
 * is ready.
 */
package com.galnetra.work.runtime

import com.galnetra.work.link.LinkReadinessPhase
import com.galnetra.work.runtime.PendingFirstTurnCoordinator.Input
import com.galnetra.work.runtime.PendingFirstTurnCoordinator.Stage
import com.galnetra.work.runtime.PendingFirstTurnCoordinator.State
import kotlinx.coroutines.flow.MutableStateFlow
import unnamed.LinkReadinessState

internal suspend fun PendingFirstTurnCoordinator.onLinkReadiness(
    linkState: LinkReadinessState,
    accountKey: String,
    input: Input,
    state: MutableStateFlow<State>,
):Boolean {
    ensureNotStopped(
        accountKey = accountKey,
        input = input,
        temporaryConversationId = state.value.temporaryConversationId,
    )
    updateStage(
        stateFlow = state,
        stage =
            if (linkState.phase ==
                LinkReadinessPhase.LOST
            ) {
                Stage.CONNECTION_LOST
            } else {
                Stage.WAITING_FOR_CONNECTION
            },
    )
    // True only for the READY phase.
    return linkState.phase == LinkReadinessPhase.READY
}
