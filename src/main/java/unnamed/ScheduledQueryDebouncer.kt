/*
 * Runs a query for a plan id on an injected timer, retrying failures up to six attempts three
 * seconds apart, and reports the outcome once per session through onFinished. Scheduling,
 * cancellation and the clock are all injected, so the class holds no timer of its own. After
 * startSession nothing runs until resume is called. cancelPending pauses the wait and keeps the
 * remaining delay, and reset ends the session. Each runnable and each query callback captures the
 * generation at creation and does nothing once reset has advanced it.
 */
package unnamed

class ScheduledQueryDebouncer(

    /**
     * 延迟执行接口。
     */
    private val postDelayed: (Runnable, Long) -> Unit,
    private val removeCallbacks: (Runnable) -> Unit,
    private val now: () -> Long,
    private val query: (planId: String, callback: (success: Boolean) -> Unit) -> Unit,
    private val onFinished: (success: Boolean) -> Unit
) {

    /**
     * 当前是否存在活跃的查询计划。
     *
     * - true：startSession 之后，处于调度等待或请求中。
     * - false：初始默认、查询结束（成功或重试次数用尽后调用 reset 置回 false）、或已被 reset 失效。
     */
    var isActive: Boolean = false
        private set

    private var generation = 0L
    private var planId: String = ""
    private var attempts = 0
    private var pendingResume = false
    private var inFlight = false
    private var pendingRunnable: Runnable? = null
    private var deadlineTimestampMs = 0L
    private var retryDelayMs: Long = DEFAULT_RETRY_DELAY_MS

    /**
     * 进入新的轮询会话：失效之前的回调、清空调度状态，并标记为活跃。
     */
    fun startSession(planId: String) {
        reset()
        this.planId = planId
        this.isActive = true
        this.attempts = 0
        this.retryDelayMs = DEFAULT_RETRY_DELAY_MS
    }

    /**
     * 失效当前代次、清空所有调度状态、置为非活跃。
     */
    fun reset() {
        generation++
        cancelPending()
        isActive = false
        inFlight = false
    }

    /** 取消已排程但未执行的任务并记下剩余延迟，请求中不受影响。 */
    fun cancelPending() {
        pendingResume = false
        pendingRunnable?.let { runnable ->
            retryDelayMs = (deadlineTimestampMs - now()).coerceAtLeast(0L)
            removeCallbacks(runnable)
        }
        pendingRunnable = null
    }

    fun resume() {
        pendingResume = true
        scheduleIfNeeded()
    }

    /** 启动一次实际的查询请求。 */
    private fun startQuery(requestGeneration: Long) {
        inFlight = true
        attempts += 1
        var callbackHandled = false
        // The callback is ignored if a reset happened since the query started, if the session is
        // inactive, or if the callback already ran once.
        query(planId) { success ->
            if (generation != requestGeneration || !isActive || callbackHandled) return@query

            callbackHandled = true
            inFlight = false
            // attempts is incremented before each query, so after the sixth failure 6 < 6 is false
            // and the session ends with onFinished(false).
            val hasAttemptsRemaining = attempts < MAX_ATTEMPTS
            if (!success && hasAttemptsRemaining) {
                retryDelayMs = DEFAULT_RETRY_DELAY_MS
                scheduleIfNeeded()
            } else {
                reset()
                onFinished(success)
            }
        }
    }

    /** 满足条件时排程下一次查询。 */
    private fun scheduleIfNeeded() {
        if (!isActive || !pendingResume || inFlight || pendingRunnable != null) return
        val requestGeneration = generation
        val runnable = Runnable { onScheduledQuery(requestGeneration) }
        pendingRunnable = runnable
        deadlineTimestampMs = now() + retryDelayMs
        postDelayed(runnable, retryDelayMs)
    }

    private fun onScheduledQuery(requestGeneration: Long) {
        if (generation != requestGeneration || !isActive || !pendingResume) return
        pendingRunnable = null
        startQuery(requestGeneration)
    }

    private companion object {
        const val MAX_ATTEMPTS = 6
        const val DEFAULT_RETRY_DELAY_MS = 3_000L
    }
}
