/*
 * Limits agent install requests for each combination of source, device and id to three attempts,
 * with a fixed backoff between them. A caller first acquires a request. On failure it asks for the
 * next delay, and on success it releases the request. All three calls synchronize on the limiter,
 * so the shared map of states stays consistent across threads.
 */
package com.galnetra.work.agentinstall

class AgentInstallRequestLimiter {
    companion object {
        const val MAX_ATTEMPTS = 3
        /**
         * Indexed by attempt minus one, so attempt 1 waits 500 ms and attempt 2 waits 1000 ms;
         * attempt 3 never reads it because it marks the key exhausted instead.
         */
        val retryDelaysMs: LongArray = longArrayOf(500L, 1_000L)

        // Prefixes each segment with its UTF-8 byte length so the joined key stays unambiguous.
        private fun encodeSegment(value: String): String {
            val bytes = value.toByteArray(Charsets.UTF_8)
            return "${bytes.size}:$value"
        }
    }

    /**
     * Once exhausted is stored with inFlight false, releaseRequest no longer matches the entry, so
     * that key stays blocked for the life of this limiter.
     */
    data class State(
        val attempts: Int = 0,
        val inFlight: Boolean = false,
        val exhausted: Boolean = false
    )

    private val requestStates = mutableMapOf<String, State>()

    @Synchronized
    fun acquireRequest(
        src: String,
        deviceId: String,
        accioId: String
    ): AgentInstallActiveRequestDecision {
        val key = buildRequestKey(src, deviceId, accioId)
        /**
         * An unknown key starts from a fresh state with zero attempts.
         */
        val state = requestStates[key] ?: State()
        if (state.inFlight) {
            return AgentInstallActiveRequestDecision.InFlight
        }
        if (state.exhausted || state.attempts >= MAX_ATTEMPTS) {
            return AgentInstallActiveRequestDecision.Exhausted
        }

        val nextAttempt = state.attempts + 1
        /**
         * Marking the key in flight before returning makes a concurrent acquire for the same key
         * get InFlight.
         */
        requestStates[key] = state.copy(attempts = nextAttempt, inFlight = true)
        return AgentInstallActiveRequestDecision.Retry(key = key, attempt = nextAttempt)
    }

    @Synchronized
    fun nextRetryDelay(request: AgentInstallActiveRequestDecision.Retry): Long? {
        val state = requestStates[request.key] ?: return null
        // A stale Retry, whose attempt number is older or whose request is already settled,
        // returns null and leaves the state unchanged.
        if (!state.inFlight || state.attempts != request.attempt) {
            return null
        }

        val exhausted = state.attempts >= MAX_ATTEMPTS
        requestStates[request.key] = state.copy(
            inFlight = false,
            exhausted = exhausted
        )
        return if (exhausted) null else retryDelaysMs[state.attempts - 1]
    }

    @Synchronized
    fun releaseRequest(request: AgentInstallActiveRequestDecision.Retry) {
        val state = requestStates[request.key] ?: return
        if (!state.inFlight || state.attempts != request.attempt) {
            return
        }
        // Dropping the entry on success resets the key, so a later acquire starts again at attempt
        // 1.
        requestStates.remove(request.key)
    }

    private fun buildRequestKey(
        src: String,
        deviceId: String,
        accioId: String
    ): String = listOf(src, deviceId, accioId).joinToString(separator = "|") { segment ->
        encodeSegment(segment)
    }
}
