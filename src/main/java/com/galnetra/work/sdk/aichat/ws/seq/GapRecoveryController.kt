/*
 * Drives recovery of missing sequence numbers for each requestId. On the Gate thread it keeps one
 * GapChain per requestId and walks it through timed phases of bounded pulls, continuation pages,
 * an optional MTOP-channel fallback, a seq/hint shortcut for prefix gaps, and finally success or
 * abandonment. Pulls and hint queries run in coroutines on `scope`, and every result is posted
 * back through `runOnGateThread` before any chain, window or timer state is touched. Recovered
 * units go to SeqGate in seq order, windows are read from SeqWindowRegistry, and freeze/unfreeze
 * pause and resume all timers while keeping the chains.
 */
package com.galnetra.work.sdk.aichat.ws.seq

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import unnamed.RangeFetchResult as PullResult
import unnamed.RangeUnit as PullUnit
import unnamed.SeqHintResult

/**
 * Gap Recovery 控制器 —— 线程所有权：**纯 Gate 线程**。
 *
 * 职责：维护每个 requestId 的 [GapChain] 状态机（停-拉 / 分阶段重试 / nextFrom 续拉 / 弱网 freeze /
 * unfreeze / MTOP 兜底 / abandon），补包结果按 seq offer 给 [SeqGate]，由 Gate 按序推进用户可见回调。
 *
 * **分层契约**：
 *  - [SeqWindowRegistry]：持有每个 requestId 的 seq 窗口（缓冲 / 缺口 ranges）。
 *  - 本控制器：**GapChain 状态 + 所有 timer + budget 全部只在 Gate 线程**。
 *  - [SeqGate]：接收补包帧并回放，经 markGapRecovering 感知恢复态。
 *
 * abandon：记日志 + 清链，并把窗口中缺口处可取出的事件交给 onDeliver。
 *
 * ### 停-拉
 *  每个 requestId 维护 GapChain，首轮间隔 300ms，已见 final 帧缩短为 50ms。
 *  phase 1 → phase 2（800ms）→ phase 3（2000ms）→ 仅 `msgSeqMtopFallback` 开启且未用过时走 MTOP 兜底
 *  （phase 4，2000ms），否则 abandon。截断结果有进展时按 nextFrom 续拉，页数上限 [MAX_PAGES]。
 *
 * ### prefix-gap（前缀隐形消息，seq=1）
 *  若 requestId 当前 **delivered=0**、首个缺口从 seq=1 开始且 maxSeen >= [PREFIX_GAP_MIN_SEQ]，先用 seq/hint
 *  询问后端；后端确认已完成则直接丢弃前缀缺口，否则按普通缺口从 phase 1 补包。
 *
 * ### 弱网 freeze / unfreeze
 *  - freeze：停所有 timer，保留 chain；在途 pull 自然结束。
 *  - unfreeze：可重置预算（上限 [MAX_BUDGET_RESETS]），仍有缺口的 chain 重新排 timer。
 */
internal class GapRecoveryController(
    private val registry: SeqWindowRegistry,
    private val gate: SeqGate,
    private val flags: SeqFeatureFlags,
    private val metrics: SeqMetrics,
    private val pull: suspend (
        requestId: String,
        ranges: List<IntRange>,
        maxUnits: Int,
        maxBytes: Int,
        timeoutMs: Long,
        viaMtop: Boolean,
    ) -> PullResult?,
    private val onDeliver: (SeqEvent) -> Unit,
    private val scheduler: Scheduler,
    private val runOnGateThread: (() -> Unit) -> Unit,
    private val scope: CoroutineScope,
    private val nowProvider: () -> Long = { SystemClock.elapsedRealtime() },
    /**
     * 补包前置判断：返回 true 表示该 requestId 暂不能发起补包，本轮推迟到下一次 retry timer；
     * 返回 false 时照常发起 pull。默认 `{ false }`。
     * 判定在 Gate 线程同步调用，必须轻量、无副作用。
     */
    private val deferIfPendingPull: (requestId: String) -> Boolean = { false },
    /** 包内默认 false：不具备 seq/hint 能力时维持既有补包链；启用后只影响 prefix-gap 分支。 */
    private val canUseSeqHint: () -> Boolean = { false },
    private val querySeqHint: suspend (requestId: String, firstSeen: Int) -> SeqHintResult? =
        { _, _ -> null },
    private val shouldSkipPrefixGap: (requestId: String) -> Boolean = { false },
    private val shouldDeferPrefixGap: () -> Boolean = { false },
) {
    // Per-requestId recovery state. It is mutated only on the Gate thread, and chains are compared
    // by identity (`pendingChains[id] === chain`) so callbacks from a removed or replaced chain
    // become no-ops. `timers` holds scheduler tokens; an empty list together with `inflight ==
    // false` means nothing is pending for this chain.
    class GapChain(
        val requestId: String,
        var hasFinal: Boolean,
        /** 本 chain 的 MTOP 兜底是否已用过（预算重置时清零） */
        var mtopDone: Boolean = false,
        /** 下次 pull 的 fromSeq（nextFrom 续拉；null = 按 [pendingRanges] 正常拉取） */
        var resumeFrom: Int? = null,
        /** 续拉页数（防御超限） */
        var resumePages: Int = 0,
        val timers: MutableList<Any> = mutableListOf(),
        /** 本轮已用掉的 budget reset 次数（硬上限 [MAX_BUDGET_RESETS]，防"有进展就重置导致永不 abandon"） */
        var budgetResets: Int = 0,
        /** 在途标记：已 launch pull 但未回结果期间为 true，杜绝多个续拉请求堆积 */
        var inflight: Boolean = false,
        /** 从补包推进用户可见层的序号累计数。 */
        var recoveredTotal: Int = 0,
        /** 是否已通知 Gate 进入 gap 恢复态；用于区分自然补齐与普通完成。 */
        var markedRecovering: Boolean = false,
    ) {
        /** 本轮预算是否可重置：已用次数达硬上限则不再重置，确保 abandon 必达 */
        fun canRetry(): Boolean = budgetResets < MAX_BUDGET_RESETS

        /**
         * 拉取前钳制：按起点排序，单次最多 [MAX_RANGES_PER_PULL] 段、[MAX_UNITS_PER_PULL] 条，
         * 超出条数上限的末段截断。
         */
        fun clampRanges(ranges: List<IntRange>): List<IntRange> {
            // An empty input returns the same list, so a window with no gaps produces no pull.
            if (ranges.isEmpty()) return ranges
            // Sorting by start keeps the lowest-seq gaps, because later ranges are the ones cut
            // off by either cap.
            val sorted = ranges.sortedBy { it.first }
            val capped = ArrayList<IntRange>()
            var units = 0
            for (r in sorted) {
                // The range-count cap is checked before the unit cap, so at most
                // MAX_RANGES_PER_PULL ranges survive even if they are all small.
                if (capped.size >= MAX_RANGES_PER_PULL) break
                // Ranges are inclusive. For example, 10..19 counts as 10 units.
                val len = r.last - r.first + 1
                if (units + len <= MAX_UNITS_PER_PULL) {
                    capped.add(r)
                    units += len
                } else {
                    // Example: for [1..1500, 1600..2200], the first range brings units to 1500;
                    // the second (601 units) would exceed 2000, so remain = 500 and 1600..2099 is
                    // added, after which the loop stops.
                    val remain = MAX_UNITS_PER_PULL - units
                    if (remain > 0) capped.add(r.first..(r.first + remain - 1)) // 末段按 units 钳断
                    break
                }
            }
            return capped
        }

        /** 本轮待补 ranges：nextFrom 续拉态则从 resumeFrom 起；再钳制上限 */
        fun pendingRanges(window: RequestSeqWindow): List<IntRange> {
            // The value is copied to a local so the smart cast to Int holds across the branch.
            val resume = resumeFrom
            val raw = if (resume != null) {
                // The range runs from resumeFrom to the end of the last pending window range. If
                // the window has no pending ranges, end falls back to resume, so a single-seq
                // range resume..resume is pulled.
                val end = window.pendingRanges.lastOrNull()?.last ?: resume
                // If the window's last gap ends before resumeFrom, the result is empty, and
                // startPull then treats the chain as finished.
                if (end >= resume) listOf(resume..end) else emptyList()
            } else {
                window.pendingRanges
            }
            return clampRanges(raw)
        }

        /**
         * This is called only after canRetry() is checked. It clears the MTOP-used flag and the
         * continuation state so the phase ladder can run again, and it counts toward
         * MAX_BUDGET_RESETS.
         */
        fun resetForBudget() {
            mtopDone = false
            resumeFrom = null
            resumePages = 0
            // Example: after five resets canRetry() turns false, and unfreeze then stops
            // resetting, so the chain eventually reaches abandon.
            budgetResets++
        }
    }

    /** 所有 GapChain（仅 Gate 线程访问） */
    private val pendingChains = LinkedHashMap<String, GapChain>()

    /** 弱网标志：[freeze] 置 true、[unfreeze] 置 false。Gate 线程唯一读写。 */
    private var frozen = false

    /** 当前 freeze 区间起点，[unfreeze] 时算离线时长。Gate 线程唯一读写。 */
    private var frozenAt: Long = 0L
    /** 不再发起 seq/hint 的 requestId，由调用方经 [markSeqHintRequested]/[clearSeqHintRequested] 维护。Gate 线程唯一读写。 */
    private val hintRequested = LinkedHashSet<String>()

    /**
     * 注册/加速某 requestId 的缺口 chain。
     *
     * - chain 不存在：新建 + 安排首次 timer（[hasFinal] 决定间隔）
     * - chain 已存在：**只更新 hasFinal**（true 粘性）；inflight 中或 timer 已排：留待下轮，不叠加 timer；
     *   无 timer：再排一轮
     *
     * freeze 态下调用方仍可 markFinal 保活，但不排 timer —— unfreeze 统一续跑。
     */
    fun markFinal(requestId: String, hasFinal: Boolean) {
        runOnGateThread {
            // A repeat call for a known requestId never creates a second chain.
            val existing = pendingChains[requestId]
            if (existing != null) {
                // hasFinal is sticky. A later call with false cannot lengthen the delay back to
                // 300ms.
                existing.hasFinal = existing.hasFinal || hasFinal
                // A new timer is added only when the chain is idle (no timer, no pull or hint in
                // flight), so repeated calls do not stack timers.
                if (!frozen && existing.timers.isEmpty() && !existing.inflight) {
                    scheduleRetry(existing)
                }
                return@runOnGateThread
            }
            // A new chain starts with no timers and no budget resets used.
            val chain = GapChain(requestId = requestId, hasFinal = hasFinal)
            pendingChains[requestId] = chain
            // 弱网 freeze 态：**不调度任何 timer**（也不发 pull）—— 保活不等于补包。
            // 到 unfreeze 再统一续跑，那时才首次排 timer，避免积累。
            if (frozen) return@runOnGateThread
            // The first timer uses 50ms if a final frame was seen and 300ms otherwise. When it
            // fires, the prefix-gap check runs before the phase 1 pull.
            scheduleRetry(chain)
        }
    }

    /**
     * 取消指定 requestId 的缺口恢复 chain：在 Gate 线程清掉 timer 并删除 chain；
     * 窗口本身不在此移除。
     */
    fun cancelChains(requestIds: List<String>) {
        // An empty list returns without posting any work to the Gate thread.
        if (requestIds.isEmpty()) return
        runOnGateThread {
            for (requestId in requestIds) {
                // Unknown requestIds are skipped. Unlike removeChain, this path does not ask the
                // gate to check window completion.
                val chain = pendingChains.remove(requestId) ?: continue
                for (timer in chain.timers) scheduler.cancel(timer)
                chain.timers.clear()
            }
        }
    }

    /**
     * Gate 线程：进入 freeze（弱网开始 / 断网 / WS 关闭）。
     *
     * **freeze 只做"停"**：
     *  - 待补包链：**停 timer**（不再拉、不删 chain）；inflight 在途 pull 自然结束。
     *  - 窗口：保留。
     *
     * frozen=true 期间 [markFinal] 只更新标记不排 timer，已排 timer 的回调与续拉调度也都会短路。
     */
    fun freeze() {
        runOnGateThread {
            // freeze is idempotent, so a second call does not reset frozenAt.
            if (frozen) return@runOnGateThread
            frozen = true
            // 记 freeze 起点（用于离线时长指标 / 日志），并停所有 timer（保活不叠加）
            frozenAt = nowProvider()
            SeqLog.impl.w(
                "[recovery] frozen(disconnected)" +
                    " pendingChains=${pendingChains.size} rids=${pendingChains.keys}",
            )
            // Only timers are cancelled. Coroutines already in flight keep running, and their
            // results still arrive through runOnGateThread.
            for (chain in pendingChains.values) {
                for (timer in chain.timers) scheduler.cancel(timer)
                chain.timers.clear()
            }
        }
    }

    /**
     * Gate 线程：离开 freeze（弱网恢复 / WS 重连）。
     *
     *  - 待补包链且 **inflight**：可重置预算（[GapChain.resetForBudget]），等在途结果回来照常推进
     *  - 窗口仍有缺口：可重置预算，并重新排 timer
     *  - 窗口已不存在：清链；窗口已无缺口：按完成结束 chain
     */
    fun unfreeze() {
        runOnGateThread {
            // A call without a prior freeze does nothing, so chains are not rescheduled twice.
            if (!frozen) return@runOnGateThread
            frozen = false
            // This is clamped at 0 so a non-monotonic clock source cannot report negative offline
            // time.
            val offlineMs = (nowProvider() - frozenAt).coerceAtLeast(0L)
            frozenAt = 0L
            SeqLog.impl.w(
                "[recovery] unfrozen(reconnected) offlineMs=$offlineMs" +
                    " pendingChains=${pendingChains.size} rids=${pendingChains.keys}",
            )
            // The loop iterates over a snapshot because removeChain and finishChain remove entries
            // from pendingChains during the loop.
            for (chain in pendingChains.values.toList()) {
                val window = registry.find(chain.requestId)
                // A chain still in flight gets no new timer. Its pending result arrives later and
                // continues the ladder from onPullResult or onSeqHint.
                if (chain.inflight && window != null) {
                    // 断连前已在途：离线时间不该吃 budget → 只重置预算，不再排 timer
                    if (chain.canRetry()) {
                        chain.resetForBudget()
                        metrics.gapRetryBudgetReset(chain.requestId, offlineMs)
                    }
                    continue
                }
                // If gaps remain, the chain is rescheduled whether or not the budget was reset. It
                // restarts at the first-round delay and the prefix-gap check.
                if (window != null && window.pendingRanges.isNotEmpty()) {
                    if (chain.canRetry()) {
                        chain.resetForBudget()
                        metrics.gapRetryBudgetReset(chain.requestId, offlineMs)
                    }
                    // This cannot stack timers, because freeze cleared them all.
                    scheduleRetry(chain)
                    continue
                }
                // A chain without a window is dropped. A window with no gaps is finished, so a
                // chain that had recovered units is still reported as recovered.
                if (window == null) {
                    removeChain(chain)
                } else {
                    finishChain(chain, viaMtop = false)
                }
            }
        }
    }

    /** 清空所有 chain 与 timer 以及 seq/hint 标记；窗口与 freeze 状态不动 */
    fun clearAll() {
        // Each timer is cancelled before the map is cleared; otherwise a later callback could
        // still reach startPull through scheduleRetry's block.
        runOnGateThread {
            for (chain in pendingChains.values.toList()) {
                for (timer in chain.timers) scheduler.cancel(timer)
                chain.timers.clear()
            }
            pendingChains.clear()
            // Hint marks are cleared too, so every requestId may use seq/hint again. The frozen
            // flag is left as it is.
            hintRequested.clear()
        }
    }

    /** 某 requestId 是否有未结束的缺口 chain */
    fun isTracked(requestId: String): Boolean = pendingChains.containsKey(requestId)

    /** 解除某 requestId 的 seq/hint 标记，之后 prefix-gap 可再次走 seq/hint。 */
    fun clearSeqHintRequested(requestId: String) {
        // An empty id is ignored before anything is posted to the Gate thread.
        if (requestId.isEmpty()) return
        runOnGateThread {
            hintRequested.remove(requestId)
        }
    }

    /** 标记某 requestId 不再走 seq/hint，prefix-gap 改按普通缺口补包。 */
    fun markSeqHintRequested(requestId: String) {
        if (requestId.isEmpty()) return
        runOnGateThread {
            hintRequested.add(requestId)
        }
    }

    // ===================================================================
    // 停-拉调度
    // ===================================================================

    private fun scheduleTimer(chain: GapChain, delayMs: Long, block: () -> Unit) {
        // The token is captured by the callback so it can remove itself from chain.timers when it
        // fires. This depends on postDelayed returning before the callback runs.
        var token: Any? = null
        token = scheduler.postDelayed(delayMs) {
            runOnGateThread {
                // The token is removed before block() so that block sees an empty timer list and
                // can schedule the next timer.
                token?.let { chain.timers.remove(it) }
                block()
            }
        }
        // The token is registered on the chain so freeze, cancel, remove and abandon can cancel
        // it.
        chain.timers.add(token as Any)
    }

    private fun schedulePhaseRetry(chain: GapChain, delayMs: Long, pullAction: (GapChain) -> Unit) {
        // This does nothing while frozen or while another timer is pending, so a chain never has
        // two phase timers at once.
        if (frozen || chain.timers.isNotEmpty()) return
        scheduleTimer(chain, delayMs) {
            // This re-checks at fire time, because freeze or removal may have happened in the
            // meantime. A replaced chain object fails the identity test.
            if (frozen || pendingChains[chain.requestId] !== chain) return@scheduleTimer
            pullAction(chain)
        }
    }

    private fun scheduleRetry(chain: GapChain) {
        // Example: with hasFinal = true the first attempt fires after 50ms; otherwise it fires
        // after 300ms.
        val delay = if (chain.hasFinal) FINAL_PULL_DELAY_MS else PULL_UPSTREAM_PREPULL_DELAY_MS
        scheduleTimer(chain, delay) {
            // When checkPrefixGap returns true it has consumed this round (a hint was started, or
            // the attempt was deferred or skipped), so no phase 1 pull starts.
            if (!frozen && !checkPrefixGap(chain)) startPull(chain, 1, false)
        }
    }

    private fun prefixGapSeq(window: RequestSeqWindow): Int? {
        // A prefix gap is considered only before anything has been delivered for the requestId.
        if (window.deliveredCount != 0) return null
        val maxSeen = window.maxSeen ?: return null
        if (maxSeen < PREFIX_GAP_MIN_SEQ) return null
        val first = window.pendingRanges.firstOrNull() ?: return null
        // Example: with deliveredCount 0, maxSeen 80 and the first gap 1..79, the result is 80.
        // With maxSeen 40, or a first gap starting at 5, the result is null.
        return if (first.first == 1) maxSeen else null
    }

    private fun checkPrefixGap(chain: GapChain): Boolean {
        // With no window, the normal pull path runs; startPull then removes the chain.
        val window = registry.find(chain.requestId) ?: return false
        val firstSeen = prefixGapSeq(window)
        if (firstSeen == null) return false
        // Defer and skip are evaluated before the hint capability check, so they apply to every
        // prefix gap.
        if (deferOrSkip(chain)) return true
        if (!canUseSeqHint()) return false
        // A requestId marked through markSeqHintRequested falls back to an ordinary phase 1 pull.
        if (hintRequested.contains(chain.requestId)) return false
        SeqLog.impl.i(
            "[recovery] prefix_gap rid=${chain.requestId} firstSeen=$firstSeen hasFinal=${chain.hasFinal} buffered=${window.bufferedCount}",
        )
        // The hint query sets inflight, which blocks startPull until onSeqHint runs.
        startSeqHint(chain, firstSeen)
        return true
    }

    private fun schedulePhase2(chain: GapChain) {
        // Phase 2 is reached 800ms after phase 1 ends without success.
        schedulePhaseRetry(chain, PHASE1_PULL_DELAY_MS) { startPull(it, 2, false) }
    }

    private fun schedulePhase3(chain: GapChain) {
        schedulePhaseRetry(chain, PHASE2_PULL_DELAY_MS) { startPull(it, 3, false) }
    }

    private fun fallbackOrAbandon(chain: GapChain) {
        // The fallback is used at most once per budget, because mtopDone is set when the timer
        // fires. A budget reset clears the flag.
        if (flags.msgSeqMtopFallback && !chain.mtopDone) {
            schedulePhaseRetry(chain, PHASE3_PULL_DELAY_MS) {
                it.mtopDone = true
                startPull(it, 4, true)
            }
        } else {
            val window = registry.find(chain.requestId)
            // The missing count is the total number of seqs in the current gaps, or 0 when the
            // window is gone.
            val missing = window?.pendingRanges?.sumOf { it.last - it.first + 1 } ?: 0
            SeqLog.impl.w(
                "[recovery] fallback_unavailable rid=${chain.requestId} enabled=${flags.msgSeqMtopFallback} used=${chain.mtopDone} -- 直接终态",
            )
            abandonChain(chain, missing)
        }
    }

    /** 起一次有界补包（WS 或 MTOP 兜底），结果回 Gate 线程串行化后继续 down-ladder。 */
    private fun startPull(chain: GapChain, phase: Int, viaMtop: Boolean) {
        // A deferred attempt goes back to the first-round timer rather than advancing the phase.
        if (deferIfPendingPull(chain.requestId)) {
            scheduleRetry(chain)
            return
        }
        // This ignores re-entry while a pull or hint is in flight, so continuation requests cannot
        // pile up.
        if (chain.inflight) return
        val window = registry.find(chain.requestId)
        // A window removed from the registry ends the chain without recording success or
        // abandonment.
        if (window == null) {
            removeChain(chain)
            return
        }
        // The ranges are clamped to at most 32 ranges and 2000 units, starting at resumeFrom
        // during continuation.
        val ranges = chain.pendingRanges(window)
        if (ranges.isEmpty()) {
            finishChain(chain, viaMtop)
            return
        }
        // The gate is told before the pull starts, and markedRecovering lets finishChain tell a
        // natural heal apart from an untouched chain.
        gate.markGapRecovering(chain.requestId)
        chain.markedRecovering = true
        val timeout = if (viaMtop) PULL_TIMEOUT_MTOP_MS else PULL_TIMEOUT_WS_MS
        SeqLog.impl.i(
            "[recovery] pull_start rid=${chain.requestId} phase=$phase channel=${if (viaMtop) "mtop" else "ws"} ranges=$ranges resumeFrom=${chain.resumeFrom} page=${chain.resumePages}",
        )
        // Ranges are marked as being pulled. The result handler later marks them as requested,
        // whether the pull failed or succeeded.
        window.markPulling(ranges)
        chain.inflight = true
        // The pull runs off the Gate thread, and only the local `ranges` and `phase` values are
        // carried into the result handler.
        scope.launch {
            val result = try {
                pull(
                    chain.requestId,
                    ranges,
                    MAX_UNITS_PER_PULL,
                    MAX_BYTES_PER_PULL,
                    timeout,
                    viaMtop,
                )
            } catch (_: Throwable) {
                // Any exception, including timeout or cancellation, is treated the same as a null
                // result: a failed pull.
                null
            }
            // inflight is cleared before the result is handled, so the next step in the handler
            // may start another pull.
            runOnGateThread {
                chain.inflight = false
                onPullResult(chain, phase, viaMtop, ranges, result)
            }
        }
    }

    /** 补包结果回 Gate 线程：每条 [PullUnit] 解码成 [SeqEvent] offer 给 [SeqGate]。 */
    private fun onPullResult(chain: GapChain, phase: Int, viaMtop: Boolean, ranges: List<IntRange>, result: PullResult?) {
        // The window is looked up again, because it may have been removed while the pull was in
        // flight.
        val window = registry.find(chain.requestId)
        if (window == null) {
            removeChain(chain)
            return
        }
        // This runs before the failure check, so the requested ranges are updated on both the
        // failed and the successful path.
        window.markRequested(ranges)
        if (result == null) {
            // 补包失败：非 freeze 期推进到下一档。
            val frozenTag = if (frozen) "离线，挂起等重连（不消耗档位）" else "推进下一档"
            SeqLog.impl.w(
                "[recovery] pull_failed rid=${chain.requestId} phase=$phase channel=${if (viaMtop) "mtop" else "ws"} frozen=$frozen -- $frozenTag",
            )
            // freeze 期不推进：防 timer 把 pull 偷偷推起来（最终由 unfreeze 统一续命）
            if (frozen) return
            dispatchPhase(chain, phase, viaMtop, window)
            return
        }
        SeqLog.impl.i(
            "[recovery] pull_result rid=${chain.requestId} phase=$phase units=${result.units.size} truncated=${result.truncated} nextFrom=${result.nextFrom} missing=${result.missing} reason=${result.reason}",
        )
        // Any reported missing seqs, or one of these reason codes, end the chain immediately. The
        // count reported is the size of this round's requested ranges.
        if (!result.missing.isEmpty() || result.reason == "TABLE_GONE" || result.reason == "ARCHIVE_DISABLED" || result.reason == "PARSE_ERROR") {
            val fallbackMissing = ranges.sumOf { it.last - it.first + 1 }
            abandonChain(chain, fallbackMissing)
            return
        }
        // 补包单位只 offer 给 Gate，由 Gate 统一排序推进用户可见回调。
        var recoveredNow = 0
        // Each unit is handed to the gate, which orders delivery. Its count is this round's
        // progress.
        for (unit in result.units) {
            val evt = toEvent(unit)
            gate.offerFrame(chain.requestId, unit.seq, evt, isFinal = unit.msgFinal)
            recoveredNow++
        }
        // 无补包单位时，按本轮 ranges 中已不再缺失的序号计数
        if (recoveredNow == 0) recoveredNow = countMissing(window, ranges)
        chain.recoveredTotal += recoveredNow
        val nextFrom = result.nextFrom
        if (result.truncated && nextFrom != null) {
            // 有进展（nextFrom 超过上次续拉起点）且未超页数上限 → 按 nextFrom 续拉；否则 abandon
            val progressed = nextFrom > (chain.resumeFrom ?: Int.MIN_VALUE)
            // Every truncated page counts toward MAX_PAGES, whether or not it made progress.
            chain.resumePages++
            if (progressed && chain.resumePages <= MAX_PAGES) {
                // The next page starts at nextFrom instead of at the window's first gap.
                chain.resumeFrom = nextFrom
                // The next page is pulled in the same phase and on the same channel after a 0ms
                // timer, not immediately.
                schedulePull(chain, phase, viaMtop)
                return
            }
            // The abandon count is this round's requested ranges, not the window's full gap total.
            val missing = ranges.sumOf { it.last - it.first + 1 }
            abandonChain(chain, missing)
            return
        }
        // 未截断：窗口缺口已清空则按补包恢复结束。
        val postWindow = registry.find(chain.requestId)
        // If the gaps have all closed, the chain ends as recovered with the running total, even
        // when this round added nothing.
        if (postWindow != null && postWindow.pendingRanges.isEmpty()) {
            markRecovered(chain, chain.recoveredTotal, viaMtop)
            return
        }
        // 未截断但仍有缺口：有进展才重开一轮 pull，等缺口清零。
        if (recoveredNow > 0 && !frozen) {
            // Continuation is cleared, so the next round rebuilds its ranges from the window's
            // current gaps. Each such round still counts toward the page limit.
            chain.resumeFrom = null
            chain.resumePages++
            if (chain.resumePages <= MAX_PAGES) {
                // A round that made progress stays in the current phase; a round without progress
                // falls through to dispatchPhase.
                schedulePull(chain, phase, viaMtop)
                return
            }
        }
        // 无进展或页数超限：进入 down-ladder
        dispatchPhase(chain, phase, viaMtop, window)
    }

    /** 立即（0ms timer）按同一 phase / 通道再拉一轮。 */
    private fun schedulePull(chain: GapChain, phase: Int, viaMtop: Boolean) {
        // While frozen, no timer is added, and unfreeze takes over the rescheduling.
        if (frozen) return
        // The callback re-checks frozen and chain identity, because a 0ms timer still runs only
        // after other queued work.
        scheduleTimer(chain, 0L) {
            if (!frozen && pendingChains[chain.requestId] === chain) startPull(chain, phase, viaMtop)
        }
    }

    /**
     * 当前补包阶段耗尽后进入下一阶段：MTOP 通道且 mtopDone 已被预算重置则重回首轮；
     * MTOP 兜底已用过则 abandon；WS phase 1 → phase 2，phase 2 → phase 3，phase 3 → MTOP 兜底或 abandon。
     */
    private fun dispatchPhase(chain: GapChain, phase: Int, viaMtop: Boolean, window: RequestSeqWindow) {
        // A chain that was already removed or replaced is ignored.
        if (pendingChains[chain.requestId] !== chain) return
        // An MTOP pull whose mtopDone was cleared by a budget reset during the pull starts over at
        // the first round instead of abandoning.
        if (viaMtop && !chain.mtopDone) {
            SeqLog.impl.i("[recovery] fallback_retry_after_budget_reset rid=${chain.requestId} -- 重回 T1")
            scheduleRetry(chain)
        } else if (viaMtop) {
            // A used MTOP fallback ends the chain, with the window's current gap total as the
            // count.
            val missingCount = window.pendingRanges.sumOf { it.last - it.first + 1 }
            abandonChain(chain, missingCount)
        } else if (phase == 3) {
            // Phase 3 is the last WS phase: next comes the MTOP fallback if allowed, otherwise
            // abandonment.
            fallbackOrAbandon(chain)
        } else if (phase == 1) {
            // Only phase 1 moves to phase 2.
            schedulePhase2(chain)
        } else {
            // Every other WS phase value reaching this point is sent to phase 3.
            schedulePhase3(chain)
        }
    }

    // This shares the inflight flag with startPull, so a hint query and a pull never run together
    // for one chain.
    private fun startSeqHint(chain: GapChain, firstSeen: Int) {
        // A second hint request during an outstanding one is ignored.
        if (chain.inflight) return
        chain.inflight = true
        // Exceptions from querySeqHint are treated as a null hint, which leads to an ordinary
        // pull.
        scope.launch {
            val hint = try {
                querySeqHint(chain.requestId, firstSeen)
            } catch (_: Throwable) {
                null
            }
            runOnGateThread {
                chain.inflight = false
                onSeqHint(chain, firstSeen, hint)
            }
        }
    }

    // This runs on the Gate thread once the hint query returns.
    private fun onSeqHint(chain: GapChain, firstSeen: Int, hint: SeqHintResult?) {
        // A result for a removed or replaced chain is dropped.
        if (pendingChains[chain.requestId] !== chain) return
        val window = registry.find(chain.requestId) ?: run {
            removeChain(chain)
            return
        }
        // The gap is dropped only if nothing has been delivered since the query and the backend
        // reports completed. Any other outcome pulls normally.
        if (window.deliveredCount != 0 || hint == null || !hint.completed) {
            SeqLog.impl.i(
                "[recovery] prefix_pull rid=${chain.requestId} firstSeen=$firstSeen delivered=${window.deliveredCount} completed=${hint?.completed} lastSeq=${hint?.lastSeq} reason=${hint?.reason}",
            )
            // 已有交付或后端未确认完成：按普通缺口从 phase 1 补包，不丢前缀。
            startPull(chain, 1, false)
            // This starts phase 1 right away, without another first-round timer.
            return
        }
        // On skip, the chain is removed instead of being left without a timer. On defer, the chain
        // retries from the first round.
        if (deferOrSkip(chain) { removeChain(chain) }) return
        // Example: lastSeq 90, finalSeq null and firstSeen 80 give a watermark of 90.
        val lastSeen = maxOf(hint.lastSeq ?: 0, hint.finalSeq ?: 0, firstSeen)
        // The prefix gap is discarded and the window is moved forward to the watermark.
        dropPrefixGap(chain, window, lastSeen, hint.finalSeq)
    }

    private fun deferOrSkip(chain: GapChain, onSkip: () -> Unit = {}): Boolean {
        // Deferral takes priority over skipping, and it always reschedules the first-round timer.
        if (shouldDeferPrefixGap()) {
            scheduleRetry(chain)
            return true
        }
        // The onSkip callback decides what skipping does. By default the caller only gets true
        // back.
        if (shouldSkipPrefixGap(chain.requestId)) {
            onSkip()
            return true
        }
        return false
    }

    // The order matters: the window is advanced, the gate forgets the request, the chain is
    // removed, and then completion is checked with the new watermark.
    private fun dropPrefixGap(chain: GapChain, window: RequestSeqWindow, watermark: Int, finalSeq: Int?) {
        SeqLog.impl.i(
            "[recovery] prefix_drop rid=${chain.requestId} watermark=$watermark finalSeq=$finalSeq buffered=${window.bufferedCount}",
        )
        // 丢弃前缀缺口，窗口水位推进到 watermark
        window.dropPrefix(watermark, finalSeq)
        // 通知 Gate 清理该 requestId 的状态
        gate.forgetRequest(chain.requestId)
        // removeChain already asks the gate to check completion once, so the call after it is a
        // second check made after forgetRequest.
        removeChain(chain)
        // drop 后立刻核对一次窗口是否已完成
        gate.checkWindowComplete(chain.requestId)
    }

    // This ends a chain without a success or abandon metric. It cancels the timers and lets the
    // gate check whether the window is complete.
    private fun removeChain(chain: GapChain) {
        pendingChains.remove(chain.requestId)
        for (timer in chain.timers) scheduler.cancel(timer)
        chain.timers.clear()
        // When the window is gone, no completion check is made.
        registry.find(chain.requestId)?.let { completeWindow(it) }
    }

    // This returns how many requested seqs are no longer pending, not how many are still missing.
    private fun countMissing(window: RequestSeqWindow, ranges: List<IntRange>): Int {
        // The total number of seqs this round asked for.
        var need = ranges.sumOf { it.last - it.first + 1 }
        var got = 0
        for (prev in ranges) {
            for (now in window.pendingRanges) {
                // Overlap between a requested range and a current gap. Example: requested 10..19
                // with the gap now 15..16 gives got = 2, so the result is 8.
                val lo = maxOf(prev.first, now.first)
                val hi = minOf(prev.last, now.last)
                if (hi >= lo) got += hi - lo + 1
            }
        }
        // This is clamped at 0 in case pending ranges overlap each other and are counted twice.
        return (need - got).coerceAtLeast(0)
    }

    // This is used when the window no longer has gaps at pull time or on unfreeze.
    private fun finishChain(chain: GapChain, viaMtop: Boolean) {
        when {
            // If earlier rounds recovered seqs, the chain ends as recovered on the given channel.
            chain.recoveredTotal > 0 -> markRecovered(chain, chain.recoveredTotal, viaMtop)
            chain.markedRecovering -> {
                // 等待期间缺口被自然补齐：这是自愈入账，不算用户可见 gap_recovered。
                removeChain(chain)
                // If the gate was told about recovery but nothing was recovered through pulls, the
                // gap healed on its own and is recorded as a natural heal.
                metrics.gapHealedNatural(0L)
            }
            else -> removeChain(chain)
        }
    }

    // The chain is removed before the metric is recorded, so the channel metric is reported once
    // per chain.
    private fun markRecovered(chain: GapChain, recoveredCount: Int, viaMtop: Boolean) {
        SeqLog.impl.i(
            "[recovery] gap_recovered rid=${chain.requestId} n=$recoveredCount channel=${if (viaMtop) "mtop" else "ws"}",
        )
        // removeChain also asks the gate to check whether the window is complete.
        removeChain(chain)
        if (viaMtop) {
            metrics.gapRecoveredMtop(chain.requestId, recoveredCount)
        } else {
            metrics.gapRecoveredWs(chain.requestId, recoveredCount)
        }
    }

    /**
     * 放弃补包：停 chain 与 timer，把窗口中缺口处可取出的事件交给 onDeliver，
     * 核对窗口是否完成，并记 abandon 指标。
     */
    private fun abandonChain(chain: GapChain, missingCount: Int) {
        // The identity guard makes repeated or stale abandon calls do nothing.
        if (pendingChains[chain.requestId] !== chain) return
        // The chain is removed and its timers are cancelled directly rather than through
        // removeChain, so completion is checked only after the buffered events are handed out.
        pendingChains.remove(chain.requestId)
        for (timer in chain.timers) scheduler.cancel(timer)
        chain.timers.clear()

        // Events are released only when the window still exists.
        val window = registry.find(chain.requestId)
        if (window != null) {
            val missing = window.pendingRanges
            SeqLog.impl.e(
                "[recovery] gap_ABANDONED rid=${chain.requestId} missingCount=$missingCount ranges=$missing deliveredTo=${window.deliveredCount} budgetResets=${chain.budgetResets} pages=${chain.resumePages} -- 这些序号永久丢失，屏幕将跳号",
            )
            // Events buffered at the still-missing positions are taken from the window and passed
            // straight to onDeliver, bypassing the gate's ordering.
            val resendEvents = window.takeEvents(missing)
            // Delivery keeps the order returned by takeEvents.
            for (evt in resendEvents) {
                onDeliver(evt)
            }
            // 主动核对一次，让完整窗口能立即清理
            completeWindow(window)
        } else {
            SeqLog.impl.e(
                "[recovery] gap_ABANDONED rid=${chain.requestId} missingCount=$missingCount window=gone",
            )
        }
        // 信息指标：不影响任何链路决策
        metrics.gapAbandoned(chain.requestId, missingCount)
    }

    // The gate decides whether the window is complete and can be cleaned up.
    private fun completeWindow(window: RequestSeqWindow) {
        // 交由 SeqGate 核对该窗口是否已完成
        gate.checkWindowComplete(window.requestId)
    }

    // Both branches mark the event as a resend. Only the kind "row_event" is parsed with
    // fromJsonString; any other kind wraps the raw body as a Message.
    private fun toEvent(unit: PullUnit): SeqEvent = when (unit.kind) {
        "row_event" -> SeqEvent.fromJsonString(unit.body, msgResend = true)
        else -> SeqEvent.Message(rawJson = unit.body, msgResend = true)
    }

    // Timing and size limits for the ladder. Without a final frame, phase 1 starts 300ms after
    // markFinal, phase 2 starts 800ms after phase 1 fails, phase 3 2000ms after that, and the MTOP
    // fallback 2000ms after phase 3. Each WS pull waits up to 5s and an MTOP pull up to 15s.
    companion object {
        /** 无 final 帧时首轮补包 / prefix-gap 检查的延迟（ms） */
        const val PULL_UPSTREAM_PREPULL_DELAY_MS = 300L

        /** 已见 final 帧时的缩短延迟（ms） */
        const val FINAL_PULL_DELAY_MS = 50L

        /** WS pull 超时（ms） */
        const val PULL_TIMEOUT_WS_MS = 5_000L

        /** MTOP 兜底 pull 超时（ms） */
        const val PULL_TIMEOUT_MTOP_MS = 15_000L

        /** pull_max_units：单次 pull 最多覆盖的序号条数 */
        const val MAX_UNITS_PER_PULL = 2000

        /** pull_max_ranges：每请求最多覆盖的缺口段数（截取前 N 段） */
        const val MAX_RANGES_PER_PULL = 32

        /** pull_max_bytes：单次返回 payload 上限（4MB） */
        const val MAX_BYTES_PER_PULL = 4 * 1024 * 1024

        /** phase 1 失败后进入 phase 2 的延迟（ms） */
        const val PHASE1_PULL_DELAY_MS = 800L

        /** phase 2 失败后进入 phase 3 的延迟（ms） */
        const val PHASE2_PULL_DELAY_MS = 2_000L

        /** phase 3 失败后进入 MTOP 兜底（phase 4）的延迟（ms）；仅 msgSeqMtopFallback 开启时使用 */
        const val PHASE3_PULL_DELAY_MS = 2_000L

        /** 单 chain 续拉页数上限 */
        const val MAX_PAGES = 2000

        /**
         * 预算硬上限：超过后不再 resetForBudget，确保一批"有进展但持续不完"的缺失最终 abandon。
         */
        const val MAX_BUDGET_RESETS = 5

        /**
         * prefix-gap 门槛：delivered==0、首个缺口从 seq=1 开始且 maxSeen >= 此值时才按 prefix-gap 处理，
         * 否则走普通缺口恢复。
         */
        const val PREFIX_GAP_MIN_SEQ = 64

        /** 诊断日志 tag */
        const val LOG_TAG = "GapRecovery"

        /** 单次 pull 允许的最大缺口序列条数 */
        const val MAX_PREFIX_GAP_UNITS = MAX_UNITS_PER_PULL

    }
}
