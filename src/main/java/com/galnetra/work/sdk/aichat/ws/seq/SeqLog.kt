/*
 * Logging interface for the sequencing gate. SeqGate writes through the mutable impl, so assigning
 * impl redirects every later gate log.
 */
package com.galnetra.work.sdk.aichat.ws.seq

import unnamed.SeqFlowLogger

/**
 * 保序链路 `[gate]` 日志接口。
 */
interface SeqLog {
    fun i(msg: String)
    fun w(msg: String)
    fun e(msg: String)

    companion object {
        const val TAG = "AccioWork-SeqFlow"

        /** 当前日志实现，默认委托到 `SeqFlowLogger`，可替换。 */
        @JvmStatic
        var impl: SeqLog = SeqFlowLogger

        @JvmStatic
        fun get(): SeqLog = impl
    }
}
