/*
 * Combines CoroutineContextHolder with coroutine Delay, and immediate() must return this same
 * dispatcher type.
 */
package unnamed

import kotlinx.coroutines.Delay

internal abstract class DelayDispatcher : CoroutineContextHolder(), Delay {

    public override abstract fun immediate(): DelayDispatcher
}
