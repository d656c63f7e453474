/*
 * Refreshes an agent catalog until the given agent type appears in an authoritative snapshot,
 * making one initial try and up to maxAttempts delayed retries. resolve checks isCurrent before
 * each wait, after it and after each refresh, and returns null once the caller's scope has moved
 * on. It reports retry progress through onEvent.
 */
package com.galnetra.work.home

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import unnamed.AgentCatalogState

object AttributedHomeCatalogRetry {
    /**
     * Counts retries on top of the first attempt, so the loop makes up to four requests.
     */
    const val maxAttempts = 3
    const val baseDelayMs = 1000L

    data class Event(
        val stage: String,
        val attempt: Int,
        val delayMs: Long,
        val result: String,
        val reason: String,
        val catalogCount: Int
    )

    suspend fun resolve(
        agentType: String,
        isCurrent: () -> Boolean,
        refresh: suspend () -> AgentCatalogState?,
        waitBeforeRetry: suspend (Long) -> Unit = { delay(it) },
        onEvent: (Event) -> Unit = {}
    ): AgentCatalogState? {
        var lastAttempt = 0
        // Stays -1 until a refresh returns a state, and a null state sets it back to -1; each
        // event reports the latest value.
        var catalogSize = -1
        fun emit(stageName: String, attemptIndex: Int, resultText: String, reasonText: String) {
            // Only retry attempts are reported; the first attempt stays silent.
            if (attemptIndex > 0) {
                onEvent(
                    Event(
                        stage = stageName,
                        attempt = attemptIndex,
                        delayMs = baseDelayMs * attemptIndex,
                        result = resultText,
                        reason = reasonText,
                        catalogCount = catalogSize
                    )
                )
            }
        }
        fun stillCurrent(attemptIndex: Int): Boolean =
            isCurrent().also { current ->
                if (!current) emit("finished", attemptIndex, "rejected", "scope_changed")
            }
        try {
            for (attemptIndex in 0..maxAttempts) {
                lastAttempt = attemptIndex
                if (!stillCurrent(attemptIndex)) return null
                if (attemptIndex > 0) {
                    emit("scheduled", attemptIndex, "waiting", "agent_not_found")
                    // The wait grows linearly: 1000, 2000 and 3000 ms before retries 1, 2 and 3.
                    waitBeforeRetry(baseDelayMs * attemptIndex)
                }
                if (!stillCurrent(attemptIndex)) return null
                emit("request", attemptIndex, "started", "agent_not_found")
                val state = refresh()
                catalogSize = state?.rawAgents?.size ?: -1
                if (!stillCurrent(attemptIndex)) return null
                // A null, partial or non-command snapshot cannot show that the agent is absent, so
                // it ends the loop without a retry and is returned unchanged.
                if (state == null || !state.isCompleteSnapshot || state.sourceLabel != "command") {
                    emit("result", attemptIndex, "failed", "not_authoritative")
                    emit("finished", attemptIndex, "failed", "not_authoritative")
                    return state
                }
                val targetUnavailableReason = AgentHomeSelector.getAgentUnavailableReason(
                    state,
                    agentType
                )
                // Any reason other than agent_not_found counts as present, so an agent that exists
                // but is unavailable for another reason still stops the retries.
                if (targetUnavailableReason != "agent_not_found") {
                    emit("result", attemptIndex, "present", "target_present")
                    emit("finished", attemptIndex, "present", "target_present")
                    return state
                }
                emit("result", attemptIndex, "missing", "agent_not_found")
                if (attemptIndex == maxAttempts) {
                    emit("finished", attemptIndex, "failed", "retry_exhausted")
                    return state
                }
            }
            return null
        } catch (cancelled: CancellationException) {
            emit("finished", lastAttempt, "cancelled", "cancelled")
            throw cancelled
        } catch (failure: Exception) {
            emit("finished", lastAttempt, "failed", "request_failed")
            throw failure
        }
    }
}
