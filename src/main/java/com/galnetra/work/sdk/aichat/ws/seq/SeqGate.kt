/*
 * Puts incoming frames in order for each request. handleRawJson parses the text and handleMessage
 * routes it. Each frame that carries a msgSeq is offered to a RequestSeqWindow from the registry,
 * and dispatchOutcome turns the OfferResult into deliveries, metrics, gap callbacks and completion
 * checks. Frames without a msgSeq skip ordering: inside a row_batch they are delivered at once,
 * and a single one is left to the caller. Gap state is shared by every entry point:
 * pendingGapStarts times the open gap for each request, and gapRequestIds marks gaps handed to
 * recovery. Epoch switches, kick or unpair frames and clearAll drop all windows together with that
 * gap state.
 */
package com.galnetra.work.sdk.aichat.ws.seq

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import unnamed.SeqMetricsReporter

/**
 * 保序门控：按 `msgSeq` 把入站帧分配到各请求窗口并按序投递，
 * 同时处理缺口、缓冲溢出、epoch 切换与窗口完成判定。
 */
class SeqGate(
    private val windowRegistry: SeqWindowRegistry,
    private val onDeliver: (SeqEvent) -> Unit,
    /** 检测到新缺口且缺口恢复开关打开时回调。 */
    private val onGapDetected: (requestId: String, afterFinal: Boolean) -> Unit = ::defaultOnGapDetected,
    /** 窗口完成时回调。 */
    private val onWindowComplete: (requestId: String, finalSeq: Int) -> Unit = ::defaultOnWindowComplete,
    private val nowProvider: () -> Long = System::currentTimeMillis,
    private val metrics: SeqMetrics = SeqMetricsReporter(),
    private val flags: SeqFeatureFlags = SeqFeatureFlags.DefaultSeqFeatureFlags,
    /** 全部窗口被清空后回调。 */
    private val onWindowsReset: () -> Unit = ::defaultOnWindowsReset,
    /** 每帧（含 DUPLICATE 帧）回调当前已投递水位。缺省 no-op。 */
    private val onRequestFrame: (requestId: String, deliveredTo: Int) -> Unit = ::defaultOnRequestFrame,
    /** 返回 true 时丢弃该请求的帧且不建窗。缺省 false。 */
    private val shouldRejectRequest: (requestId: String) -> Boolean = ::defaultShouldRejectRequest,
) {
    companion object {
        @Deprecated("MAX_PASSTHROUGH 已弃用")
        const val MAX_PASSTHROUGH = 64

        private fun defaultOnGapDetected(requestId: String, afterFinal: Boolean) { /* 由调用方注入 */ }

        private fun defaultOnWindowComplete(requestId: String, finalSeq: Int) { /* 由调用方注入 */ }

        private fun defaultOnWindowsReset() { /* 由调用方注入 */ }

        private fun defaultOnRequestFrame(requestId: String, deliveredTo: Int) { /* 由调用方注入 */ }

        private fun defaultShouldRejectRequest(requestId: String): Boolean = false
    }

    /**
     * Records (type, method) pairs already logged as passthrough. It affects only logging, never
     * routing.
     */
    private val passthroughKeys = mutableSetOf<Pair<String, String>>()

    /** 缺口计时：`requestId` → 首次检测到缺口的时刻。 */
    private val pendingGapStarts = mutableMapOf<String, Long>()

    /**
     * 当前缺口已标记走 MTOP 恢复的 `requestId` 集合——缺口愈合时不再记 `gapHealedNatural`。
     */
    private val gapRequestIds = mutableSetOf<String>()

    /** 当前 epoch；与新 epoch 不同且非 null 时触发 reset。 */
    private var currentEpoch: String? = null

    /** 清空全部窗口、缺口状态与 passthrough 去重集合；保留 currentEpoch。 */
    fun clearAll() {
        passthroughKeys.clear()
        SeqLog.impl.w("[gate] clear_all -- 清空全部窗口与缺口状态")
        windowRegistry.clear()
        pendingGapStarts.clear()
        gapRequestIds.clear()
        // Unlike the epoch path, this reset reports no epochReset metric.
        onWindowsReset()
    }

    /**
     * 清除单条 requestId 的缺口计时状态，不上报缺口愈合。
     */
    fun forgetRequest(requestId: String) {
        // The window stays in the registry. Only gap timing is dropped, so a later BUFFERED result
        // for this request opens a new gap and reports gapDetected again.
        pendingGapStarts.remove(requestId)
        gapRequestIds.remove(requestId)
    }

    /**
     * 按 offer 的 [result] 推进投递、上报计量并做完成判定；各分支副作用不同，分别处理。
     */
    private fun dispatchOutcome(
        window: RequestSeqWindow,
        msgSeq: MsgSeq,
        result: RequestSeqWindow.OfferResult,
    ) {
        // 每帧都上报当前水位，含 DUPLICATE。
        onRequestFrame(msgSeq.requestId, window.lastDelivered)
        when (result.outcome) {
            RequestSeqWindow.OfferOutcome.DELIVERED -> {
                // Logs only when this offer also released buffered frames. For example, with
                // lastDelivered 2 and seqs 4 and 5 buffered, seq 3 arriving yields 3 frames.
                if (result.frames.size > 1) {
                    SeqLog.impl.i(
                        "[gate] drain rid=${msgSeq.requestId} trigger=${msgSeq.seq} n=${result.frames.size} " +
                            "deliveredTo=${window.lastDelivered} buffered=${window.bufferedCount}"
                    )
                }
                // 缺口已无积压：未被标记为 MTOP 恢复时记一次自然愈合。
                if (pendingGapStarts.containsKey(msgSeq.requestId) && result.frames.isNotEmpty() && window.gaps.isEmpty()) {
                    val openedAt = pendingGapStarts.remove(msgSeq.requestId) ?: nowProvider()
                    val mtopAlreadyHealed = gapRequestIds.remove(msgSeq.requestId)
                    if (!mtopAlreadyHealed) {
                        // The duration is the difference of two nowProvider readings, clamped at
                        // zero if the clock moved backwards.
                        metrics.gapHealedNatural(gapDurationSec = (nowProvider() - openedAt).coerceAtLeast(0))
                    }
                }
                // Frames go to onDeliver in the order the window returned them, after the gap
                // bookkeeping. Completion is checked afterwards, so onWindowComplete follows the
                // last delivery.
                for (ev in result.frames) onDeliver(ev)
                completeWindowIfDone(window)
            }
            RequestSeqWindow.OfferOutcome.BUFFERED -> {
                // 仅在缺口首帧计时与上报，同一缺口内的后续帧不重复计量。
                if (!pendingGapStarts.containsKey(msgSeq.requestId)) {
                    pendingGapStarts[msgSeq.requestId] = nowProvider()
                    // Counts the missing seqs across all ranges. For example, gaps 3..4 and 7..7
                    // give 2 + 1 = 3.
                    val gapSize = window.gaps.sumOf { it.last - it.first + 1 }
                    // True when the window already knows its final seq, so the hole lies before
                    // the end of the stream.
                    val afterFinal = window.finalSeq != null
                    SeqLog.impl.w(
                        "[gate] gap_detected rid=${msgSeq.requestId} incoming=${msgSeq.seq} deliveredTo=${window.lastDelivered} gaps=${window.gaps} " +
                            "gapSize=$gapSize afterFinal=$afterFinal recoveryEnabled=${flags.msgSeqGapRecovery}"
                    )
                    metrics.gapDetected(requestId = msgSeq.requestId, gapSize = gapSize, afterFinal = afterFinal)
                    // The gap is still timed, logged and counted when recovery is off; only the
                    // callback is skipped.
                    if (flags.msgSeqGapRecovery) {
                        onGapDetected(msgSeq.requestId, afterFinal)
                    }
                }
            }
            RequestSeqWindow.OfferOutcome.DUPLICATE -> {
                // DUPLICATE frames are not delivered. They only feed the seqRollback metric
                // together with the current watermark.
                metrics.seqRollback(msgSeq.requestId, attemptedSeq = msgSeq.seq, deliveredTo = window.lastDelivered)
                // 重复帧同样需要完成判定。
                completeWindowIfDone(window)
            }
            RequestSeqWindow.OfferOutcome.OVERFLOW_FLUSHED -> {
                val flushedBytes = result.frames.sumOf { it.sizeBytes }
                SeqLog.impl.e(
                    "[gate] OVERFLOW_FLUSHED rid=${msgSeq.requestId} incoming=${msgSeq.seq} " +
                        "flushed=${result.frames.size} bytes=$flushedBytes deliveredTo=${window.lastDelivered} " +
                        "limitCount=500 limitBytes=8388608 " +
                        "-- 中间未收到的帧已永久放弃，屏幕将出现跳号"
                )
                // 缓冲超限：整窗 flush，并清除该请求的缺口状态。
                pendingGapStarts.remove(msgSeq.requestId)
                gapRequestIds.remove(msgSeq.requestId)
                // Clearing both gap entries first means the next hole after the flush is timed as
                // a new gap.
                for (ev in result.frames) onDeliver(ev)
                metrics.bufferOverflow(
                    requestId = msgSeq.requestId,
                    bufferedFrames = result.frames.size,
                    bufferedBytes = flushedBytes,
                )
                completeWindowIfDone(window)
            }
        }
    }

    /**
     * 顶层路由入口，根据 type/method 分发。
     *
     * 分支：
     *   - `conn.epoch` → 更新 `currentEpoch`；返回 true。
     *   - `session_kicked` / `device_unpaired` → 清空所有窗口与 passthrough；返回 false。
     *   - `row_batch` → 拆成单条事件，逐条按 `msgSeq` 处理；返回 true。
     *   - 其余帧 → 解析 `msgSeq`：
     *     - 解析成功 → 获取 / 创建窗口 + offer + 完成判定；返回 true。
     *     - 解析失败 → passthrough；返回 false。
     *
     * [rawJson] 非 null 时直接作为帧原文，否则由 [obj] 序列化。
     */
    @Suppress("ReturnCount")
    fun handleMessage(obj: JSONObject, rawJson: String? = null): Boolean {
        // A missing type or method becomes an empty string, so the matches below simply fail.
        val type = obj.getString("type").orEmpty()
        val method = obj.getString("method").orEmpty()

        // Epoch frames are consumed even without a connEpoch value; only a present value reaches
        // onEpochChanged.
        if (method == "conn.epoch") {
            val newEpoch = obj.getJSONObject("payload")?.getString("connEpoch")
            if (newEpoch != null) onEpochChanged(newEpoch)
            return true
        }

        // Returns false after clearing, so tryAccept reports the frame as not consumed and the
        // caller still handles it.
        if (type == "session_kicked" || type == "device_unpaired") {
            clearAll()
            return false
        }

        if (type == "row_batch") {
            // A row_batch without an events array is still reported as consumed.
            val events = obj.getJSONArray("events") ?: return true
            // 按事件数平均估算每条事件的字节数。
            val perEventBytes = if (rawJson != null && events.size > 0)
                (rawJson.length / events.size).coerceAtLeast(1)
            else 0
            for (i in 0 until events.size) {
                // Null entries are skipped.
                val ev = events.getJSONObject(i) ?: continue
                val msgSeq = MsgSeq.parse(ev.getString("msgSeq"))
                // Events without a valid msgSeq are delivered immediately, ahead of any frames
                // still buffered for other requests.
                if (msgSeq == null) {
                    passThrough(type, ev.getString("method").orEmpty())
                    onDeliver(SeqEvent.fromJsonObject(ev, sizeBytes = perEventBytes))
                    continue
                }
                // Rejected events are dropped silently and never create a window.
                if (shouldRejectRequest(msgSeq.requestId)) continue
                val window = windowRegistry.getOrCreate(msgSeq.requestId)
                val msgFinal = ev.getBoolean("msgFinal") ?: false
                val ev2 = SeqEvent.fromJsonObject(ev, sizeBytes = perEventBytes)
                // Each event is offered and dispatched before the next one. A later event in the
                // same batch can therefore drain frames buffered by an earlier one.
                val result = window.offer(msgSeq.seq, ev2, msgFinal)
                dispatchOutcome(window, msgSeq, result)
            }
            return true
        }

        // 单帧路径。
        val msgSeq = MsgSeq.parse(obj.getString("msgSeq"))
        // A missing or unparseable msgSeq leaves the frame to the caller, which is signalled by
        // returning false.
        if (msgSeq == null) {
            passThrough(type, method)
            return false
        }
        // Rejected frames return true, so the caller drops them as consumed.
        if (shouldRejectRequest(msgSeq.requestId)) return true
        val msgFinal = obj.getBoolean("msgFinal") ?: false
        val window = windowRegistry.getOrCreate(msgSeq.requestId)
        // Preferring rawJson keeps the stored Message equal to the incoming text; otherwise the
        // object is serialized again.
        val rawText = rawJson ?: obj.toJSONString()
        val result = window.offer(msgSeq.seq, SeqEvent.Message(rawText), msgFinal)
        dispatchOutcome(window, msgSeq, result)
        return true
    }

    /** False when the gate consumes [raw] itself (a seq-windowed frame); the caller then drops it. */
    fun tryAccept(raw: String): Boolean = !handleRawJson(raw)

    /**
     * 原始 JSON 文本入口：解析失败返回 false，成功时走 [handleMessage]。
     */
    fun handleRawJson(rawJson: String): Boolean {
        // Malformed JSON returns false, which makes tryAccept return true, so the caller keeps the
        // text.
        val json = runCatching { JSON.parseObject(rawJson) }.getOrNull() ?: return false
        return handleMessage(json, rawJson)
    }

    /**
     * 标记该 requestId 当前缺口走 MTOP 恢复；仅在 [pendingGapStarts] 已有计时时生效。
     */
    fun markGapRecovering(requestId: String) {
        // Without an open gap this does nothing, so a call made after healing cannot suppress the
        // natural-heal metric of the next gap.
        if (pendingGapStarts.containsKey(requestId)) gapRequestIds.add(requestId)
    }

    private fun completeWindowIfDone(window: RequestSeqWindow) {
        // Completion fires at most once per window: isComplete blocks repeats, and a window with
        // no known finalSeq never completes.
        if (window.isComplete) return
        if (!window.canComplete) return
        val finalSeq = window.finalSeq ?: return
        window.markComplete()
        SeqLog.impl.i("[gate] window_complete rid=${window.requestId} finalSeq=$finalSeq -- 通知 PC 释放归档")
        onWindowComplete(window.requestId, finalSeq)
    }

    /**
     * 直接向 [requestId] 的窗口投递一帧。
     */
    @Suppress("ReturnCount")
    fun offerFrame(requestId: String, seq: Int, frame: SeqEvent, isFinal: Boolean) {
        if (shouldRejectRequest(requestId)) return
        val window = windowRegistry.getOrCreate(requestId)
        // This marks the gap before offering. If this very frame heals the gap, dispatchOutcome
        // finds the mark and skips the natural-heal metric.
        if (pendingGapStarts.containsKey(requestId)) {
            // 当前缺口已在计时，同 [markGapRecovering] 标记。
            gapRequestIds.add(requestId)
        }
        val result = window.offer(seq, frame, isFinal)
        dispatchOutcome(window, MsgSeq(requestId, seq), result)
    }

    /**
     * epoch 变化时清空 passthrough 去重集合；旧 epoch 非 null 时另外清空全部窗口与缺口状态。
     */
    fun onEpochChanged(epoch: String) {
        // Passthrough logging is reset on any change, including the first epoch received.
        if (epoch != currentEpoch) {
            passthroughKeys.clear()
        }
        val oldEpoch = currentEpoch
        // The first epoch, with an old value of null, is only recorded. Windows are dropped only
        // on a real switch: A then B clears them, but null then A or A then A does not.
        if (oldEpoch != null && epoch != oldEpoch) {
            SeqLog.impl.w(
                "[gate] epoch_reset old=${oldEpoch} new=$epoch -- 清空全部窗口"
            )
            windowRegistry.clear()
            pendingGapStarts.clear()
            gapRequestIds.clear()
            onWindowsReset()
            metrics.epochReset(oldEpoch, epoch)
        }
        currentEpoch = epoch
    }

    private fun passThrough(type: String, method: String) {
        metrics.seqPassthrough()
        // 去重集合最多 64 项，仅首次出现的 (type, method) 打日志。
        if (passthroughKeys.size < MAX_PASSTHROUGH && passthroughKeys.add(type to method)) {
            SeqLog.impl.i("[gate] passthrough_no_seq type=$type method=$method")
        }
    }

    /** 对已存在的 [requestId] 窗口重新做完成判定；窗口不存在时忽略。 */
    fun checkWindowComplete(requestId: String) {
        // Uses get rather than getOrCreate, so an unknown id never creates a window.
        val window = windowRegistry.get(requestId) ?: return
        completeWindowIfDone(window)
    }
}
