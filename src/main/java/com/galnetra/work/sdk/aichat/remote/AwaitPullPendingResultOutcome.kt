package com.galnetra.work.sdk.aichat.remote

import com.galnetra.work.sdk.aichat.ws.seq.Outcome
import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until the waiter completes and rethrows if it completed exceptionally.
 */
suspend fun awaitPullPendingResultOutcome(
    waiter: CompletableDeferred<Outcome>,
): Outcome = waiter.await()
