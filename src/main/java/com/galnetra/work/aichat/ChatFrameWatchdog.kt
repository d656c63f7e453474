/*
 * Tracks a single pending timeout for a draw and frame-commit sequence. Every state change goes
 * through transition, which bumps a generation counter, cancels the previous timeout and, when
 * currentPhase names a phase, schedules a new one through schedule. The scheduled runnable calls
 * onTimeout only if claimPhase still sees the same generation and phase, and each phase fires at
 * most once in the object's lifetime. Calls to cancel, schedule and the callbacks run outside the
 * lock, and any thrown error closes the watchdog through fail.
 */
package com.galnetra.work.aichat

internal class ChatFrameWatchdog(
    private val schedule: (Runnable) -> Cancellation,
    private val onFailure: (Throwable) -> Unit = {},
    private val onTimeout: (Phase) -> Unit,
) {
    enum class Phase(val eventStage: String) {
        DRAW("draw_timeout"),
        FRAME_COMMIT("frame_commit_timeout"),
    }

    interface Cancellation {
        fun cancel()
    }

    // Bumped by every accepted transition and by fail; a scheduled runnable keeps the value as its
    // ticket and is ignored once they differ.
    private var generation = 0L
    private var drawPending = false
    private var frameArmed = false
    private var observable = false
    private var closed = false
    private var suspended = false
    private var pendingCancellation: Cancellation? = null
    // Never cleared, so a phase that has fired is not scheduled again even if the same state comes
    // back.
    private val firedPhases = mutableSetOf<Phase>()

    fun tryArmDraw(): Boolean = transition {
        if (closed || drawPending) return@transition false
        drawPending = true
        true
    }

    fun tryClearDraw(): Boolean = transition {
        drawPending = false
        true
    }

    fun tryArmFrame(): Boolean = transition {
        if (closed || frameArmed) return@transition false
        frameArmed = true
        true
    }

    fun trySetObservable(value: Boolean): Boolean = transition {
        if (closed || observable == value) return@transition false
        observable = value
        // Returning frameArmed reschedules only when the frame phase is armed, since before that
        // the phase is DRAW whatever observable is; the new value is stored even when the caller
        // gets false.
        frameArmed
    }

    fun trySuspend(): Boolean = transition {
        if (closed || suspended) return@transition false
        suspended = true
        true
    }

    // Accepted even when already closed, so the transition still cancels any pending timeout.
    fun close(): Boolean = transition {
        closed = true
        drawPending = false
        true
    }

    // Only the first call acts; the generation bump makes an already scheduled runnable fail its
    // claim, and errors from cancel and onFailure are swallowed.
    fun fail(error: Throwable) {
        val cancellation = synchronized(this) {
            if (closed) return
            closed = true
            drawPending = false
            generation += 1
            pendingCancellation.also { pendingCancellation = null }
        }
        runCatching { cancellation?.cancel() }
        runCatching { onFailure(error) }
    }

    // Example: a pending draw with no frame armed gives DRAW; after tryArmFrame it gives
    // FRAME_COMMIT only while observable, otherwise null and nothing is scheduled.
    private fun currentPhase(): Phase? = when {
        closed || !drawPending || suspended -> null
        !frameArmed -> Phase.DRAW
        observable -> Phase.FRAME_COMMIT
        else -> null
    }

    // Claims a scheduled timeout only if nothing changed since it was scheduled.
    @Synchronized
    private fun claimPhase(ticket: Long, expected: Phase): Boolean {
        if (ticket != generation || currentPhase() != expected || !firedPhases.add(expected)) {
            return false
        }
        pendingCancellation = null
        return true
    }

    // Applies a state change, cancels the previous timeout and schedules one for the new phase if needed.
    private fun transition(update: () -> Boolean): Boolean {
        val ticket: Long
        val previousCancellation: Cancellation?
        val initialTarget: Phase?
        synchronized(this) {
            // A rejected update leaves the generation and the pending timeout untouched.
            if (!update()) return false
            generation += 1
            ticket = generation
            previousCancellation = pendingCancellation
            pendingCancellation = null
            initialTarget = currentPhase()?.takeIf { it !in firedPhases }
        }

        try {
            previousCancellation?.cancel()
            val target = initialTarget ?: return true
            // Rechecks after cancel, because a newer transition may have run meanwhile and then
            // owns the scheduling.
            val armed = synchronized(this) {
                ticket == generation && currentPhase() == target
            }
            if (!armed) return true
            val scheduledCancellation = schedule {
                if (claimPhase(ticket, target)) {
                    runCatching { onTimeout(target) }
                        .onFailure(::fail)
                }
            }
            // Keeps the cancellation only if no newer transition ran during schedule; otherwise
            // the runnable just created is cancelled so it cannot outlive its state.
            val shouldCancel = synchronized(this) {
                if (ticket == generation && currentPhase() == target && target !in firedPhases) {
                    pendingCancellation = scheduledCancellation
                    false
                } else {
                    true
                }
            }
            if (shouldCancel) {
                scheduledCancellation.cancel()
            }
        } catch (error: Throwable) {
            fail(error)
        }
        return true
    }
}
