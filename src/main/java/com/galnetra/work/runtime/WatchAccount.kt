/*
 * Checks once a second whether the current account key still matches the given one and the input's
 * attribution is still current. As soon as either check fails, it completes the outcome
 * exceptionally with AccountChangedException.
 */
package com.galnetra.work.runtime

import com.galnetra.work.runtime.PendingFirstTurnCoordinator.AccountChangedException
import com.galnetra.work.runtime.PendingFirstTurnCoordinator.FieldCompletionOutcome
import com.galnetra.work.runtime.PendingFirstTurnCoordinator.Input
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

internal suspend fun PendingFirstTurnCoordinator.watchAccount(
    accountKey: String,
    input: Input,
    outcome: CompletableDeferred<FieldCompletionOutcome>,
) {
    while (true) {
        if (currentAccountKey() != accountKey ||
            !isAttributionCurrent(input)
        ) {
            break
        }
        delay(1_000L)
    }
    // Reached only after a change is seen, and only by leaving the loop; if the outcome is already
    // complete, this call leaves it unchanged.
    outcome.completeExceptionally(
        AccountChangedException(),
    )
}
