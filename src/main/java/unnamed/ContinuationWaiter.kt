/*
 * Adapts a cancellable continuation that awaits a ChannelResult to the channel Waiter interface.
 * The suppressions give access to library-internal types.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.coroutines.CancellableContinuationImpl
import kotlinx.coroutines.Waiter
import kotlinx.coroutines.channels.ChannelResult

// Forwards cancellation of a waiting receiver to its continuation.
class ContinuationWaiter<E>(
    @JvmField val continuation: CancellableContinuationImpl<ChannelResult<E>>
) : Waiter {
    override fun invokeOnCancellation(segment: Segment<*>, index: Int) {
        continuation.invokeOnCancellation(segment, index)
    }
}
