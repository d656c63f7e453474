/*
 * Forwards SeqLog messages to DplLogger under one fixed tag, wrapping each call in runCatching so
 * that an exception from the logger does not reach the caller.
 */
package unnamed

import com.galnetra.work.sdk.aichat.ws.seq.SeqLog

object SeqFlowLogger : SeqLog {
    override fun e(msg: String) {
        runCatching { DplLogger.logDebug("AccioWork-SeqFlow", msg) }
    }

    override fun i(msg: String) {
        runCatching { DplLogger.logInfo("AccioWork-SeqFlow", msg) }
    }

    override fun w(msg: String) {
        runCatching { DplLogger.logError("AccioWork-SeqFlow", msg) }
    }
}
