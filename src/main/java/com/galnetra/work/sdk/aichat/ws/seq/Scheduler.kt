package com.galnetra.work.sdk.aichat.ws.seq

/**
 * 极简延迟调度接口。
 */
interface Scheduler {
    /**
     * 在 [delayMs] 毫秒后执行 [block]，返回一个句柄用于 [cancel]。
     */
    fun postDelayed(delayMs: Long, block: () -> Unit): Any

    /**
     * 取消 [handle] 对应的待执行任务。
     */
    fun cancel(handle: Any)
}
