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
) = pullGapRange(
    requestId = sessionId,
    ranges = ranges.map { it.first..it.last },
    maxUnits = fromSeq,
    maxBytes = toSeq,
    timeoutMs = chatSendBaseline,
    forceMtop = vpsPumpAttached,
)
