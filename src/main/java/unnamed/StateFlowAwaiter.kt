package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import kotlinx.atomicfu.atomic
import kotlinx.atomicfu.loop
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.StateFlowImpl

internal class StateFlowAwaiter : FlowHandler<StateFlowImpl<*>>() {
    // null: free | IDLE: taken, nothing pending | PENDING: update pending | otherwise the waiting continuation
    private val _state = atomic<Any?>(null)

    override fun accept(flow: StateFlowImpl<*>): Boolean {
        // Only a free slot can be taken
        if (_state.value != null) return false
        _state.value = StateFlowSentinels.IDLE
        return true
    }

    override fun continuations(flow: StateFlowImpl<*>): Array<Continuation<Unit>> {
        // Free the slot; there is nothing to resume
        _state.value = null
        return CallbackImpl
    }

    /**
     * If the slot is free (null) or a continuation is already parked, the compare fails and the
     * caller resumes at once.
     */
    suspend fun awaitChange() = suspendCancellableCoroutine<Unit> {
        /*
         * Park the continuation in place of IDLE. If that fails, an update
         * is already pending, so resume at once.
         */
        if (!_state.compareAndSet(StateFlowSentinels.IDLE, it)) it.resume(Unit)
    }

    fun resumeWaiter() {
        // Repeated updates while PENDING collapse into one, and only one parked continuation is
        // resumed per call.
        _state.loop { state ->
            when {
                state == null || state === StateFlowSentinels.PENDING -> return // nothing to do
                state !== StateFlowSentinels.IDLE -> {
                    // A collector is waiting: hand it the update and go back to IDLE
                    if (_state.compareAndSet(state, StateFlowSentinels.IDLE)) {
                        (state as Continuation<Unit>).resume(Unit)
                        return
                    }
                }

                else -> {
                    // No collector is waiting: mark the update as pending
                    if (_state.compareAndSet(state, StateFlowSentinels.PENDING)) return
                }
            }
        }
    }

    /*
     * Resets the state to IDLE and returns true if an update was pending.
     */
    fun tryResetState(): Boolean {
        // Must be called only while the slot is taken; a null previous state makes the !! throw.
        val state = _state.getAndSet(StateFlowSentinels.IDLE)!!
        return state === StateFlowSentinels.PENDING
    }
}
