/*
 * Suspends the caller until the field completion outcome is set, then returns its value or
 * rethrows the exception it was completed with.
 */
package com.galnetra.work.runtime

import com.galnetra.work.runtime.PendingFirstTurnCoordinator.FieldCompletionOutcome
import kotlinx.coroutines.CompletableDeferred

internal suspend fun PendingFirstTurnCoordinator.awaitFieldOutcome(
    outcome: CompletableDeferred<FieldCompletionOutcome>,
): FieldCompletionOutcome {
    return outcome.await()
}
