package com.galnetra.work.sdk.aichat.remote

import unnamed.SeqGap

/**
 * Named arguments keep fromSeq and toSeq from being swapped if runPrepareStep's parameters are
 * reordered.
 */
suspend fun RemoteControlManager.gapRecoveryPrepare(
    sessionId: String,
    ranges: List<SeqGap>,
    fromSeq: Int,
    toSeq: Int,
    chatSendBaseline: Long,
    vpsPumpAttached: Boolean,
) = runPrepareStep(
    sessionId = sessionId,
    ranges = ranges,
    fromSeq = fromSeq,
    toSeq = toSeq,
    chatSendBaseline = chatSendBaseline,
    vpsPumpAttached = vpsPumpAttached,
)
