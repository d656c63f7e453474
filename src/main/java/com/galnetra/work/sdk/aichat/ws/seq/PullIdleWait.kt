/*
 * Decides, one poll at a time, whether a single pull wait is over. FILLED is checked first, then
 * ABS_TIMEOUT measured from construction. IDLE_TIMEOUT comes once the inbound timestamp has stayed
 * unchanged for idleTimeoutMs of summed poll intervals; otherwise the result is CONTINUE. Each
 * instance is meant for one wait, since the start time and idle sum are never reset.
 */
package com.galnetra.work.sdk.aichat.ws.seq

// 单次补拉等待的纯决议：按期望集合是否填满、入站时间戳是否前进以及总耗时判定。
internal class PullIdleWait(
    private val idleTimeoutMs: Long,    // 连续无前进超此时长 → IDLE_TIMEOUT
    private val absTimeoutMs: Long = DEFAULT_ABS_TIMEOUT_MS,   // 绝对总超时
    private val now: () -> Long,
) {
    private val startedAt: Long = now()
    private var lastInboundAt: Long? = null
    private var idleElapsedMs: Long = 0L

    enum class Decision {
        FILLED,         // 期望集合全到
        IDLE_TIMEOUT,   // 连续无前进超过上限
        ABS_TIMEOUT,    // 绝对总超时
        CONTINUE,       // 继续等
    }

    /**
     * 单次轮询决议。
     * @param filled 期望集合是否填满
     * @param inboundAt 最近一次入站时间戳；变化即视为有前进
     * @param pollMs 本次轮询间距（累计空闲时长用）
     */
    fun decide(filled: Boolean, inboundAt: Long, pollMs: Long = DEFAULT_POLL_MS): Decision {
        if (filled) return Decision.FILLED
        if (now() - startedAt >= absTimeoutMs) return Decision.ABS_TIMEOUT
        // 入站时间戳变化则重置空闲计时；未变化则累计空闲时长。
        val anchor = lastInboundAt
        // The first call only anchors the timestamp and returns CONTINUE.
        if (anchor == null || inboundAt != anchor) {
            lastInboundAt = inboundAt
            idleElapsedMs = 0L
            return Decision.CONTINUE
        }
        // Idle time is the sum of pollMs values, not wall time. Example: idleTimeoutMs 500 with 50
        // ms polls returns IDLE_TIMEOUT on the tenth unchanged call.
        idleElapsedMs += pollMs
        return if (idleElapsedMs >= idleTimeoutMs) Decision.IDLE_TIMEOUT else Decision.CONTINUE
    }

    companion object {
        const val DEFAULT_POLL_MS = 50L
        const val DEFAULT_ABS_TIMEOUT_MS = 60_000L
    }
}
