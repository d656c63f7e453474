/*
 * Tracks request ids and keeps pulling missed data for each one until the request ends or is
 * dropped. Every public entry point only posts work through runOnGateThread. The handlers run
 * there: they change the RequestState entries in states, arm scheduler timers that post back to
 * the gate thread, and launch pull in scope, whose result comes back through handleOutcome. While
 * frozen, no timer is armed and no pull is launched. A truncated successful page chains straight
 * into another pull until afterSeq stops moving or maxResumePages is reached. Ask-prefixed ids are
 * dropped wherever they show up, and ack-failed ids are ignored until start is called again.
 */
package com.galnetra.work.sdk.aichat.ws.seq

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 按 requestId（reqId）驱动的补拉控制器：对跟踪中的 reqId 定时按 `afterSeqOf(reqId)` 发起拉补，
 * 直到请求结束（[onRequestEnded]）或被移除（[dropAll] / [onAckFailed]）。
 *
 * ## 触发点（外部调用）
 *  - [requestPull]：立即对该 reqId 发起一次补拉（resume 窗内则改挂定时）。
 *  - [onFrameReceived]：收到该 reqId 的帧 → 重置窗口并重挂定时。
 *  - [onRequestEnded]：移除该 reqId。
 *  - [resetAll]：对所有跟踪中的 reqId 重置窗口与状态并重挂定时。
 *  - [start] / [dropAll]：加入跟踪 / 批量移除。
 *
 * ## 线程契约
 * 所有 public 方法可从任意线程调用，内部立即经 [runOnGateThread] 投到队列线程串行执行；
 * 定时器由 [scheduler] 驱动，到点后再回 [runOnGateThread]。拉取在 [scope] 中执行，结果同样回队列线程处理。
 */
internal class PendingPullController(
    /** 定时器（只做 postDelayed/cancel）。 */
    private val scheduler: Scheduler,
    /** 按 (requestId, afterSeq, timeoutMs) 拉取并返回 [Outcome]；抛出异常按失败处理。 */
    private val pull: suspend (requestId: String, afterSeq: Int, timeoutMs: Long) -> Outcome,
    /** 发拉前取该 reqId 的 `afterSeq`。 */
    private val afterSeqOf: (String) -> Int,
    /** 缺口检测：缺口未关闭时不发起补拉，改挂定时重试。默认返回 false。 */
    private val hasOpenGap: (String) -> Boolean = { false },
    /** 把一段逻辑派到队列线程执行，保证串行。 */
    private val runOnGateThread: (() -> Unit) -> Unit,
    /** 协程作用域，用于执行 suspend [pull]；结果经 [runOnGateThread] 回队列线程。 */
    private val scope: CoroutineScope,
    private val nowProvider: () -> Long = System::currentTimeMillis,
    /** 截断自续拉链的页数上限，达到后本轮停拉。 */
    private val maxResumePages: Int = DEFAULT_MAX_RESUME_PAGES,
) {
    // The retry delay equals the resume window, so a timer armed on a frame normally fires once
    // the window has just closed.
    companion object {
        const val TAG = "PendingPull"

        /** 单次补拉超时。 */
        const val PULL_TIMEOUT_MS = 5_000L

        /** 收到帧后的 resume 窗口：窗口内不发起定时补拉。 */
        const val RESUME_WINDOW_MS = 5_000L

        /** 截断自续拉链的默认页数上限。 */
        const val DEFAULT_MAX_RESUME_PAGES = 2000

        /** 定时补拉 / 重试的间隔。 */
        const val RETRY_DELAY_MS = 5_000L

        /** ask_user reqId 前缀。 */
        const val ASK_PREFIX = "ask-"

        /** ask_user 请求不做定时跟踪。 */
        fun isAskRequest(requestId: String): Boolean = requestId.startsWith(ASK_PREFIX)

        /** 是否判为「失败」：[fieldCompletionFailed] 或 ok == false。 */
        fun isFailed(ok: Boolean?, fieldCompletionFailed: Boolean): Boolean =
            fieldCompletionFailed || ok == false
    }

    // Handlers change this state on the gate thread. Timer and coroutine callbacks hold the object
    // itself and compare it with states[requestId], which tells a live entry from one that was
    // dropped.
    private class RequestState(
        val requestId: String,
        var lastFrameAt: Long,
        /** 本轮已停拉（截断达上限）。收到帧 / reset / thaw / probe / requestPull 清。 */
        var idleSatisfied: Boolean = false,
        var inflight: Boolean = false,
        /** 本轮截断自续拉链累计页数。 */
        var resumePages: Int = 0,
        var timer: Any? = null,
        /** 冻结时在飞的拉取结果需特殊处理一次（freeze 置 true）。 */
        var discardOfflineOutcome: Boolean = false,
        /** 本轮是否已收到过帧（用于 resume 窗判定）。 */
        var sawFrame: Boolean = false,
    )

    // Insertion-ordered and synchronized so that pendingIds can take a snapshot from any thread.
    // ackFailedIds and frozen are only touched inside gate-thread tasks.
    private val states: MutableMap<String, RequestState> =
        java.util.Collections.synchronizedMap(LinkedHashMap<String, RequestState>())
    /** ACK 失败的 reqId：[requestPull] / [onFrameReceived] 跳过；[start] 时移除。 */
    private val ackFailedIds = LinkedHashSet<String>()
    /** 由 [freeze] / [thaw] 在队列线程切换。 */
    private var frozen = false

    /** 立即对 [requestId] 发起一次补拉（经队列线程）。 */
    fun requestPull(requestId: String) {
        // Empty ids are filtered on the caller's thread, so they never create state.
        if (requestId.isEmpty()) return
        runOnGateThread { handleRequest(requestId) }
    }

    /** requestPull 体（已在队列线程）。 */
    private fun handleRequest(requestId: String) {
        // Ack-failed and ask ids are rejected before any state is created for them.
        if (ackFailedIds.contains(requestId)) {
            return
        }
        if (dropIfAskUser(requestId)) {
            return
        }
        val now = nowProvider()
        val existing = states[requestId]
        // A new entry starts with sawFrame false, so it never defers to the resume window below.
        val state = existing ?: RequestState(requestId, now).also { states[requestId] = it }
        // Clearing these lifts a page-cap stop, so an explicit request starts a fresh chain even
        // if it then returns because a pull is in flight.
        state.idleSatisfied = false
        state.resumePages = 0
        // The running pull's outcome will arm the next timer.
        if (state.inflight) {
            return
        }
        // Example: a frame arrives at t=1000 and requestPull comes at t=3000; 2000 < 5000, so only
        // a timer is armed.
        if (existing != null && isInResumeWindow(state)) {
            scheduleTimer(state)
            return
        }
        // isNewRequest skips launchPull's lastFrameAt check, but the frozen, idle, in-flight and
        // gap guards still apply.
        launchPull(state, isNewRequest = true)
    }

    /**
     * 在队列线程发起一次拉取；[isNewRequest] 为 false 时受 resume 窗限制。
     */
    private fun launchPull(state: RequestState, isNewRequest: Boolean = false) {
        cancelTimer(state)
        // Cancelled and cleared first, so a handle armed on another path cannot fire later; when
        // this runs from a fired timer the handle is already spent. The identity check stops a timer or result for a state that was dropped
        // (and maybe re-created under the same reqId) from acting on the live entry.
        if (frozen || state.idleSatisfied || state.inflight || states[state.requestId] !== state || dropIfAskUser(state.requestId)) return
        if (hasOpenGap(state.requestId)) {
            // 缺口未关闭：不发补拉，改挂定时重试。
            scheduleTimer(state)
            return
        }
        // Timer-driven calls check lastFrameAt even when no frame has been seen. After start at
        // t=0, a timer firing at t=5000 gives 5000, which is not < 5000, so the pull goes ahead.
        if (!isNewRequest && nowProvider() - state.lastFrameAt < RESUME_WINDOW_MS) {
            scheduleTimer(state)
            return
        }
        // Set before launching so that scheduleTimer and later launchPull calls return early until
        // the result is posted back.
        state.inflight = true
        scope.launchDirectPull(state)
    }

    /** 在协程中拉取；结果回队列线程，仍是当前 state 时交给 [handleOutcome]。 */
    private fun CoroutineScope.launchDirectPull(state: RequestState) {
        this.launch {
            // Read inside the coroutine and passed on to handleOutcome, which compares it with the
            // new value to detect progress.
            val afterSeq = afterSeqOf(state.requestId)
            // runCatching maps anything thrown by pull, coroutine cancellation included, to
            // Outcome.DEFAULT.
            val outcome = runCatching { pull(state.requestId, afterSeq, PULL_TIMEOUT_MS) }
                .getOrDefault(Outcome.DEFAULT)
            runOnGateThread {
                // Cleared even for a dropped state; the identity check then keeps a stale result
                // away from a re-created entry.
                state.inflight = false
                if (states[state.requestId] !== state) return@runOnGateThread
                handleOutcome(state, afterSeq, outcome)
            }
        }
    }

    /** 是否在 resume 窗内：本轮收到过帧且距上次帧不足 [RESUME_WINDOW_MS]。 */
    private fun isInResumeWindow(state: RequestState): Boolean =
        state.sawFrame && nowProvider() - state.lastFrameAt < RESUME_WINDOW_MS

    /** [requestId] 本轮是否已停拉。 */
    fun hasIdleSatisfied(requestId: String): Boolean = states[requestId]?.idleSatisfied == true

    /** [requestId] 是否有在飞补拉。 */
    fun isInflight(requestId: String): Boolean = states[requestId]?.inflight == true

    /** 冻结：取消所有定时，在飞拉取的结果标记为需特殊处理。 */
    fun freeze() {
        runOnGateThread { freezeInQueue() }
    }

    /** freeze 体（已在队列线程）。 */
    private fun freezeInQueue() {
        // A repeated freeze changes nothing.
        if (frozen) {
            return
        }
        frozen = true
        for (state in states.values) {
            cancelTimer(state)
            // 在飞拉取不清 inflight，只标记结果需特殊处理。
            if (state.inflight) state.discardOfflineOutcome = true
        }
        // Only timers are cancelled; tracked entries and in-flight pulls stay.
        SeqLog.get().i("[PendingPull] frozen count=${states.size}")
    }

    /**
     * 对 [shouldProbe] 命中的 reqId 清除停拉状态并立即补拉（resume 窗内则改挂定时）。冻结时不处理。
     */
    fun probeMatching(shouldProbe: (String) -> Boolean = { true }) {
        runOnGateThread { probeInQueue(shouldProbe) }
    }

    /** probeMatching 体（已在队列线程）。 */
    private fun probeInQueue(shouldProbe: (String) -> Boolean) {
        // Probing is ignored while frozen. Ask ids are purged before the loop.
        if (frozen) {
            return
        }
        dropAllAskUser()
        // Iterates over a copy because launchPull can remove entries through dropIfAskUser.
        for (state in states.values.toList()) {
            if (!shouldProbe(state.requestId)) continue
            state.idleSatisfied = false
            state.resumePages = 0
            if (state.inflight) continue
            // Same window rule as handleRequest: a recent frame defers to the timer instead of
            // pulling now.
            if (isInResumeWindow(state)) {
                scheduleTimer(state)
            } else {
                launchPull(state, isNewRequest = true)
            }
        }
    }

    /** 收到 [requestId] 的帧：重置该 reqId 的窗口并重挂定时。 */
    fun onFrameReceived(requestId: String, deliveredSeq: Int) {
        if (requestId.isEmpty()) return
        runOnGateThread { recordFrame(requestId) }
    }

    /** onFrameReceived 体（已在队列线程）。 */
    private fun recordFrame(requestId: String) {
        if (requestId in ackFailedIds) {
            return
        }
        if (dropIfAskUser(requestId)) {
            return
        }
        val now = nowProvider()
        // A frame for an unknown id starts tracking it, with the same filters as requestPull.
        val state = states.getOrPut(requestId) { RequestState(requestId, now) }
        state.lastFrameAt = now
        state.sawFrame = true
        // resumePages is kept while a pull is in flight, so the running truncated chain keeps
        // counting toward maxResumePages.
        state.idleSatisfied = false
        // 无在飞拉取时清页数计数。
        if (!state.inflight) state.resumePages = 0
        // Each frame pushes the next timed pull another RETRY_DELAY_MS out. Nothing is armed while
        // a pull is in flight.
        scheduleTimer(state)
    }

    /**
     * 解除冻结：清所有 idleSatisfied / resumePages，非在飞的 reqId 挂重试定时。
     */
    fun thaw() {
        runOnGateThread { thawInQueue() }
    }

    /** thaw 体（已在队列线程）。 */
    private fun thawInQueue() {
        // A thaw without a prior freeze changes nothing.
        if (!frozen) {
            return
        }
        frozen = false
        dropAllAskUser()
        for (state in states.values.toList()) {
            state.idleSatisfied = false
            state.resumePages = 0
            // In-flight entries keep discardOfflineOutcome so their late result takes the offline
            // branch in handleOutcome; that branch arms the timer itself.
            if (state.inflight) continue
            state.discardOfflineOutcome = false
            // The retry timer takes the forced path and ignores the resume window.
            scheduleRetryTimer(state)
        }
        SeqLog.get().i("[PendingPull] thawed count=${states.size}")
    }

    /** 该请求结束：停掉续拉、丢状态。 */
    fun onRequestEnded(requestId: String) {
        if (requestId.isEmpty()) return
        runOnGateThread { endRequestInQueue(requestId) }
    }

    /** onRequestEnded 体（已在队列线程）。 */
    private fun endRequestInQueue(requestId: String) {
        dropRequest(requestId, "ended")
    }

    /**
     * ACK 失败：记入 [ackFailedIds] 并移除跟踪；此后该 reqId 的补拉与帧记录都跳过，直到再次 [start]。
     */
    fun onAckFailed(requestId: String) {
        if (requestId.isEmpty()) return
        // Blocking and removal happen in one gate-thread task, so any requestPull or frame queued
        // after it is skipped. A pull result already under way fails the identity check.
        runOnGateThread {
            ackFailedIds.add(requestId)
            dropRequest(requestId, "ack_failed")
        }
    }

    /** 开始跟踪 [requestId]（ask_user 请求除外）。 */
    fun start(requestId: String) {
        if (requestId.isEmpty()) return
        // Ask ids are rejected on the caller's thread and never reach the gate thread.
        if (isAskRequest(requestId)) return
        runOnGateThread { startInQueue(requestId) }
    }

    /** start 体（已在队列线程）。 */
    private fun startInQueue(requestId: String) {
        // The ack-failure block is lifted even when the id is already tracked.
        ackFailedIds.remove(requestId)
        // A duplicate start is a no-op and does not re-arm the timer.
        if (requestId in states) return
        val state = RequestState(requestId, nowProvider())
        states[requestId] = state
        SeqLog.get().i("[PendingPull] start rid=$requestId")
        scheduleTimer(state)
    }

    /** 批量移除 reqId。 */
    fun dropAll(requestIds: Collection<String>) {
        if (requestIds.isEmpty()) return
        runOnGateThread { dropAllInQueue(requestIds) }
    }

    /** dropAll 体（已在队列线程）。 */
    private fun dropAllInQueue(requestIds: Collection<String>) {
        requestIds.forEach { dropRequest(it, "dropped") }
    }

    /** 对所有跟踪中的 reqId 重置续拉窗口与状态并重挂定时。 */
    fun resetAll() {
        runOnGateThread { resetAllInQueue() }
    }

    /** resetAll 体（已在队列线程）。 */
    private fun resetAllInQueue() {
        // Setting lastFrameAt to now and sawFrame to false means requestPull and probe no longer
        // defer. Timer-driven pulls still wait a full window from this moment.
        val now = nowProvider()
        for (state in states.values) {
            state.lastFrameAt = now
            state.sawFrame = false
            state.idleSatisfied = false
            state.resumePages = 0
            scheduleTimer(state)
        }
    }

    /** 挂定时补拉；冻结、已停拉或在飞时不挂。 */
    private fun scheduleTimer(state: RequestState) {
        // Cancelling first keeps at most one armed timer per state.
        cancelTimer(state)
        if (frozen || state.idleSatisfied || state.inflight) return
        state.timer = scheduler.postDelayed(RETRY_DELAY_MS) { onTimerFired(state) }
    }

    /** 定时到点：投回队列线程再判定。 */
    private fun onTimerFired(state: RequestState) {
        runOnGateThread { tryResume(state) }
    }

    /** 队列线程：按普通定时发起拉取（受 resume 窗限制）。 */
    private fun tryResume(state: RequestState) {
        launchPull(state)
    }

    /** 挂重试定时：到点强制补拉（不受 resume 窗限制）；缺口未关闭时改挂普通定时。 */
    private fun scheduleRetryTimer(state: RequestState) {
        cancelTimer(state)
        if (frozen || state.idleSatisfied || state.inflight) return
        // The fallback timer reaches launchPull, which checks the gap again and keeps re-arming
        // until the gap is closed.
        if (hasOpenGap(state.requestId)) {
            scheduleTimer(state)
            return
        }
        state.timer = scheduler.postDelayed(RETRY_DELAY_MS) { onRetryTimerFired(state) }
    }

    private fun onRetryTimerFired(state: RequestState) {
        runOnGateThread { forceResume(state) }
    }

    /** 重试到点：强制发起拉取。 */
    private fun forceResume(state: RequestState) {
        // Same forced path as an explicit request, so the resume window is skipped.
        launchPull(state, isNewRequest = true)
    }

    /** 当前跟踪的 reqId 快照。 */
    fun pendingIds(): Set<String> = synchronized(states) { states.keys.toSet() }

    /** 取消定时器。必须在队列线程内调用。 */
    private fun cancelTimer(state: RequestState) {
        // States without a timer are left alone.
        val timer = state.timer ?: return
        scheduler.cancel(timer)
        state.timer = null
    }

    /** 队列线程：丢状态 + 取消该请求的定时。 */
    private fun dropRequest(rid: String, reason: String) {
        // Unknown or already-dropped ids are a no-op.
        val state = states.remove(rid) ?: return
        cancelTimer(state)
        SeqLog.get().i("[PendingPull] drop rid=$rid reason=$reason")
    }

    /** ask_user 请求不做跟踪：是则移除并返回 true。 */
    private fun dropIfAskUser(requestId: String): Boolean {
        if (!isAskRequest(requestId)) return false
        dropRequest(requestId, "ask_user")
        return true
    }

    private fun dropAllAskUser() {
        // Copies the keys because dropRequest removes entries while the loop runs.
        for (requestId in states.keys.toList()) {
            dropIfAskUser(requestId)
        }
    }

    private fun handleOutcome(state: RequestState, afterSeq: Int, outcome: Outcome) {
        // 冻结期间的回包一律丢弃。
        if (frozen) return
        // freeze sets this flag only for pulls in flight at that moment. Their result gets here
        // only after thaw, and a failure then takes the forced retry instead of the normal failure
        // path; a success falls through.
        if (state.discardOfflineOutcome) {
            state.discardOfflineOutcome = false
            if (!outcome.success) {
                // 冻结时在飞的拉取失败：不记失败，改挂重试定时。
                SeqLog.get().i("[PendingPull] offline_fail_after_thaw rid=${state.requestId} afterSeq=$afterSeq -- 不记失败，按重连探测")
                scheduleRetryTimer(state)
                return
            }
        }
        if (!outcome.success) {
            // 失败：保持跟踪，刷新时间后按 afterSeq 定时重试。
            state.lastFrameAt = nowProvider()
            SeqLog.get().w("[PendingPull] fail rid=${state.requestId} afterSeq=$afterSeq")
            scheduleTimer(state)
            return
        }
        if (outcome.truncated) {
            state.resumePages++
            if (afterSeqOf(state.requestId) <= afterSeq) {
                // 截断但 afterSeq 无进展：改挂定时重试，不原地续拉。
                state.lastFrameAt = nowProvider()
                SeqLog.get().w("[PendingPull] truncate_stuck rid=${state.requestId} afterSeq=$afterSeq pages=${state.resumePages}")
                scheduleTimer(state)
                return
            }
            // With the default of 2000, the 2000th truncated page that makes progress stops the
            // round with no timer armed. Only requestPull, a frame, probe, thaw or resetAll clears
            // the stop.
            if (state.resumePages >= maxResumePages) {
                // 达到页数上限：本轮停拉。
                state.idleSatisfied = true
                SeqLog.get().w("[PendingPull] truncate_cap rid=${state.requestId} afterSeq=$afterSeq pages=${state.resumePages}")
                return
            }
            // Chained pulls skip the resume window but still pass through launchPull's guards.
            launchPull(state, isNewRequest = true) // 有进展 → 自续拉。
            return
        }
        // 成功且未截断：清页数，刷新时间后挂定时。
        state.resumePages = 0
        state.lastFrameAt = nowProvider()
        scheduleTimer(state)
    }
}
