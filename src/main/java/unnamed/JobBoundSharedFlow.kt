/*
 * Wraps a SharedFlow together with an optional Job. All SharedFlow members are delegated to the
 * wrapped flow. The class also declares itself a CancellableFlow and a FusibleFlow, and it
 * forwards fusion requests to fuseSharedFlow with this wrapper as the source.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.CancellableFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.internal.FusibleFlow

/**
 * The opt-in is needed because CancellableFlow and FusibleFlow are internal coroutine APIs.
 */
@OptIn(InternalCoroutinesApi::class)
class JobBoundSharedFlow<T>(
    flow: SharedFlow<T>,
    job: Job?,
) : SharedFlow<T> by flow,
    CancellableFlow<T>,
    FusibleFlow<T> {
    val job = job

    override fun fuse(context: CoroutineContext, capacity: Int, onBufferOverflow: BufferOverflow): Flow<T> {
        return fuseSharedFlow(this, context, capacity, onBufferOverflow)
    }
}
