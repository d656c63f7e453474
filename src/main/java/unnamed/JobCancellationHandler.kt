/*
 * Interrupts the thread that constructed the handler when its job is cancelled, and lets that
 * thread finish or clear the interrupt afterwards. The expected order is construct on the working
 * thread, register, run the blocking work, then dispose on the same thread. _state moves from INIT
 * to FINISHED through dispose, or from INIT through PAUSED to CANCELLED through invoke. The CAS on
 * _state ensures only one of these paths wins.
 */
package unnamed

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

/**
 * Interrupts the creating thread when the job completes or is cancelled.
 */
internal class JobCancellationHandler(
    private val job: Job
) : (Throwable?) -> Unit {
    private val thread = Thread.currentThread()

    @Volatile
    private var _state = STATE_INIT
    private var handle: DisposableHandle? = null

    /**
     * The action is inlined, so its return statements exit the calling method. The loop ends only
     * that way or through failState.
     */
    private inline fun <T> spin(updater: AtomicIntegerFieldUpdater<T>, action: (Int) -> Unit, o: T) {
        while (true) {
            action(updater.get(o))
        }
    }

    fun failState(state: Int): Nothing {
        throw IllegalStateException("Illegal state $state")
    }

    /**
     * Marks the work as finished: removes the completion handle, or clears the
     * interrupt flag if the thread has already been interrupted.
     */
    fun dispose() {
        spin(STATE_UPDATER, {
            when (it) {
                // interruption in progress, wait until it is done
                STATE_PAUSED -> {}

                // not cancelled, finish and remove handle
                STATE_INIT -> {
                    // A failed CAS means invoke changed the state at the same moment, so the loop
                    // re-reads it.
                    if (STATE_UPDATER.compareAndSet(this, it, STATE_FINISHED)) {
                        handle?.dispose()
                        return
                    }
                }

                // Thread.interrupted clears the current thread's flag, so dispose must run on the
                // interrupted thread.
                STATE_CANCELLED -> {
                    // release interrupted flag
                    Thread.interrupted()
                    return
                }

                else -> failState(it)
            }
        }, this)
    }

    override fun invoke(cause: Throwable?) {
        spin(STATE_UPDATER, {
            when (it) {
                STATE_INIT -> {
                    // PAUSED marks the interrupt as in progress, so a concurrent dispose spins
                    // instead of clearing the flag before it is set.
                    if (STATE_UPDATER.compareAndSet(this, it, STATE_PAUSED)) {
                        thread.interrupt()
                        STATE_UPDATER.set(this, STATE_CANCELLED)
                        return
                    }
                }

                STATE_FINISHED,
                STATE_PAUSED,
                STATE_CANCELLED -> return

                else -> failState(it)
            }
        }, this)
    }

    @OptIn(InternalCoroutinesApi::class)
    fun register() {
        // Uses onCancelling = true and invokeImmediately = true, so invoke runs as soon as
        // cancellation starts, or right away if the job is already cancelling.
        handle = job.invokeOnCompletion(true, true, this)
        spin(STATE_UPDATER, {
            when (it) {
                STATE_PAUSED,
                STATE_CANCELLED -> return

                STATE_INIT -> {
                    // A CAS from INIT to INIT only confirms that no other transition has happened.
                    // Reaching FINISHED before register returns fails through failState.
                    if (STATE_UPDATER.compareAndSet(this, it, STATE_INIT)) {
                        return
                    }
                }

                else -> failState(it)
            }
        }, this)
    }

    companion object {
        internal val STATE_UPDATER: AtomicIntegerFieldUpdater<JobCancellationHandler> = AtomicIntegerFieldUpdater.newUpdater(
                JobCancellationHandler::class.java, "_state")

        private const val STATE_INIT = 0
        private const val STATE_FINISHED = 1
        private const val STATE_PAUSED = 2
        private const val STATE_CANCELLED = 3
    }
}
