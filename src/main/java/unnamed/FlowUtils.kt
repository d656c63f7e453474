@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.PublishedApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.AbortFlowException

/** Throws when the index has overflowed into negative values. */
@PublishedApi
internal fun checkIndexOverflow(index: Int): Int {
    // A counter past Int.MAX_VALUE wraps negative, so this fails instead of returning a bogus
    // index.
    if (index < 0) throw ArithmeticException("Index overflow has happened")
    return index
}

/**
 * Rethrows this exception unless it was raised for [owner].
 */
internal fun AbortFlowException.checkAbortOwner(owner: FlowCollector<*>) {
    // Identity, not equality, ties the abort to its collector.
    if (this.owner !== owner) throw this /* not our problem */
}
