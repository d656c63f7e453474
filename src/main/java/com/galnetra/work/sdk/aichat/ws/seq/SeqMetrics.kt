/*
 * Receives one call for each event of the ordered-delivery path. The arguments carry the request,
 * frame counts, seqs, byte sizes or durations behind that event. Where the counts go is left to
 * each implementation.
 */
package com.galnetra.work.sdk.aichat.ws.seq

/**
 * Counters of the ordered-delivery path (gaps, recovery, rollbacks, overflow, epoch resets).
 */
interface SeqMetrics {
    fun seqPassthrough()
    fun gapDetected(requestId: String, gapSize: Int, afterFinal: Boolean)
    fun gapHealedNatural(gapDurationSec: Long)
    fun gapRecoveredWs(requestId: String, recoveredCount: Int)
    fun gapRecoveredMtop(requestId: String, recoveredCount: Int)
    fun gapAbandoned(requestId: String, missingCount: Int)
    fun seqRollback(requestId: String, attemptedSeq: Int, deliveredTo: Int)
    fun bufferOverflow(requestId: String, bufferedFrames: Int, bufferedBytes: Int)
    fun epochReset(oldEpoch: String?, newEpoch: String)
    fun gapRetryBudgetReset(requestId: String, offlineMs: Long)
}
