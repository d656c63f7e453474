package unnamed

import kotlin.time.Duration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.selects.OnTimeout
import kotlinx.coroutines.selects.SelectBuilder
import kotlinx.coroutines.toDelayMillis

/**
 * Clause that selects the given [block] after a specified [timeMillis] time interval.
 *
 * @param timeMillis the timeout time in milliseconds.
 */
@ExperimentalCoroutinesApi
public fun <R> SelectBuilder<R>.onTimeout(timeMillis: Long, block: suspend () -> R) =
    OnTimeout(timeMillis).selectClause.invoke(block)

/**
 * Variant of [onTimeout] that takes the timeout as a [Duration] instead of milliseconds.
 */
@ExperimentalCoroutinesApi
public fun <R> SelectBuilder<R>.onDelay(timeout: Duration, block: suspend () -> R) =
    onTimeout(timeout.toDelayMillis(), block)
