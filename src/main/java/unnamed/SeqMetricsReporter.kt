/*
 * Turns the SDK's sequence-metric callbacks into remote tracking events, each sent under a fixed
 * id with its arguments as a string map. Every callback except one converts its arguments and
 * sends at once through reportEvent. Passthrough calls are only counted in a shared LongAdder, and
 * one aggregated event goes out when the owner calls flushPassthrough. If flushPassthrough is
 * never called, those counts are never sent.
 */
package unnamed

import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sdk.aichat.ws.seq.SeqMetrics
import java.util.concurrent.atomic.LongAdder

/**
 * SDK SeqMetrics → RemoteEventReporter 适配器
 *
 * 将 SDK 层的 event id 加 `:::accio_seq.` 前缀后转发到远程埋点。
 *
 * 覆盖范围（10 个指标）:
 * - seqPassthrough → ":::accio_seq.seq_passthrough"（LongAdder 聚合，flushPassthrough 时上报）
 * - gapDetected → ":::accio_seq.gap_detected"
 * - gapHealedNatural → ":::accio_seq.gap_healed_natural"
 * - gapRecoveredWs → ":::accio_seq.gap_recovered_ws"
 * - gapRecoveredMtop → ":::accio_seq.gap_recovered_mtop"
 * - gapAbandoned → ":::accio_seq.gap_abandoned"
 * - seqRollback → ":::accio_seq.seq_rollback"
 * - bufferOverflow → ":::accio_seq.buffer_overflow"
 * - epochReset → ":::accio_seq.epoch_reset"
 * - gapRetryBudgetReset → ":::accio_seq.gap_retry_budget_reset"
 */
class SeqMetricsReporter : SeqMetrics {
    /**
     * Shared between seqPassthrough and flushPassthrough; LongAdder lets many threads increment it
     * cheaply.
     */
    private val passthroughCounter = LongAdder()

    override fun seqPassthrough() {
        passthroughCounter.increment()
    }

    fun flushPassthrough() {
        // Reads the count and zeroes it, so each passthrough is reported once; for example, three
        // increments then a flush send count "3", and a second flush with no new increments sends
        // nothing.
        val count = passthroughCounter.sumThenReset()
        if (count > 0) {
            reportEvent(
                ":::accio_seq.seq_passthrough",
                mapOf("count" to count.toString())
            )
        }
    }

    override fun gapDetected(requestId: String, gapSize: Int, afterFinal: Boolean) {
        reportEvent(
            ":::accio_seq.gap_detected",
            mapOf(
                "requestId" to requestId,
                "gapSize" to gapSize.toString(),
                "afterFinal" to afterFinal.toString()
            )
        )
    }

    override fun gapHealedNatural(healMs: Long) {
        reportEvent(
            ":::accio_seq.gap_healed_natural",
            mapOf("healMs" to healMs.toString())
        )
    }

    override fun gapRecoveredWs(requestId: String, recoveredCount: Int) {
        reportEvent(
            ":::accio_seq.gap_recovered_ws",
            buildRecoveryParams(requestId, recoveredCount)
        )
    }

    override fun gapRecoveredMtop(requestId: String, recoveredCount: Int) {
        reportEvent(
            ":::accio_seq.gap_recovered_mtop",
            buildRecoveryParams(requestId, recoveredCount)
        )
    }

    override fun gapAbandoned(requestId: String, missingCount: Int) {
        reportEvent(
            ":::accio_seq.gap_abandoned",
            mapOf(
                "requestId" to requestId,
                "missingCount" to missingCount.toString()
            )
        )
    }

    override fun seqRollback(requestId: String, incomingSeq: Int, delivered: Int) {
        reportEvent(
            ":::accio_seq.seq_rollback",
            mapOf(
                "requestId" to requestId,
                "incomingSeq" to incomingSeq.toString(),
                "delivered" to delivered.toString()
            )
        )
    }

    override fun bufferOverflow(requestId: String, count: Int, bytes: Int) {
        reportEvent(
            ":::accio_seq.buffer_overflow",
            mapOf(
                "requestId" to requestId,
                "count" to count.toString(),
                "bytes" to bytes.toString()
            )
        )
    }

    override fun epochReset(oldEpoch: String?, newEpoch: String) {
        reportEvent(
            ":::accio_seq.epoch_reset",
            buildMap {
                // When there is no previous epoch the "oldEpoch" key is left out of the map rather
                // than sent with a placeholder, so receivers see only "newEpoch".
                oldEpoch?.let { put("oldEpoch", it) }
                put("newEpoch", newEpoch)
            }
        )
    }

    override fun gapRetryBudgetReset(requestId: String, offlineMs: Long) {
        reportEvent(
            ":::accio_seq.gap_retry_budget_reset",
            mapOf(
                "requestId" to requestId,
                "offlineMs" to offlineMs.toString()
            )
        )
    }

    /**
     * Shared by the WS and MTOP recovery events so both carry the same keys; the recovered count
     * is written under both "seq" and "recoveredCount".
     */
    private fun buildRecoveryParams(requestId: String, recoveredCount: Int): Map<String, String> = mapOf(
            "requestId" to requestId,
            "seq" to recoveredCount.toString(),
            "recoveredCount" to recoveredCount.toString()
        )

    /**
     * Any Throwable thrown by the remote tracker is caught and dropped, so a reporting failure
     * never reaches the SDK code that called the metric.
     */
    private fun reportEvent(eventId: String, params: Map<String, String>) {
        try {
            RemoteEventReporter.trackRemoteEvent(eventId, params)
        } catch (e: Throwable) {}
    }
}
