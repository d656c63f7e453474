package com.galnetra.work.sdk.aichat.remote

import kotlinx.coroutines.CompletableDeferred
import unnamed.SeqHintResult

/**
 * Cancelling the calling coroutine ends this wait but leaves the waiter uncompleted.
 */
suspend fun awaitSeqHintResultOutcome(
    waiter: CompletableDeferred<SeqHintResult>,
): SeqHintResult = waiter.await()
