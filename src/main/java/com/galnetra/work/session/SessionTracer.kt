package com.galnetra.work.session

import java.util.UUID

/** Starts traces for chat requests, so a failed send can be reported under one trace id. */
object SessionTracer {
    /** One traced request of a chat session. */
    data class Trace(val traceId: String, val sessionKey: String?)

    /** The run id is reused as trace id when known; nothing is traced for empty content. */
    fun startTrace(content: String, sessionKey: String?, runId: String?): Trace? {
        if (content.isBlank()) return null
        return Trace(runId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString(), sessionKey)
    }
}
