/*
 * Wraps a StateFlow so it also counts as a cancellable and fusible flow, carrying an optional Job
 * beside it. Every StateFlow member forwards to the delegate.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.CancellableFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.internal.FusibleFlow

private class JobBoundStateFlow<T>(
    private val delegate: StateFlow<T>,
    val job: Job?
) : StateFlow<T> by delegate, CancellableFlow<T>, FusibleFlow<T> {

    /**
     * Fusing with a new context, capacity or overflow policy goes through fuseStateFlow instead of
     * the delegate.
     */
    override fun fuse(
        context: CoroutineContext,
        capacity: Int,
        onBufferOverflow: BufferOverflow
    ): Flow<T> =
        fuseStateFlow(context, capacity, onBufferOverflow)

}
