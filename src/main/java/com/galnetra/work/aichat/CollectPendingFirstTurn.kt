/*
 * Drives a submission to its end by feeding each emitted state to applyPendingFirstTurnState;
 * first suspends until that call returns true, then stops collecting.
 */
package com.galnetra.work.aichat

import com.galnetra.work.aichat.route.AIChatRoute
import com.galnetra.work.runtime.PendingFirstTurnCoordinator
import kotlinx.coroutines.flow.first

internal suspend fun AIChatViewModel.collectPendingFirstTurn(
    submission: PendingFirstTurnCoordinator.Submission,
    pendingRoute: AIChatRoute?,
    content: String,
    workspacePath: String?,
) {
    // Applies each state until the submission reports that it is finished.
    submission.state.first {
        // If the flow completes without a terminal state, first throws NoSuchElementException.
        applyPendingFirstTurnState(
            state = it,
            pendingRoute = pendingRoute,
            content = content,
            workspacePath = workspacePath,
        )
    }
}
