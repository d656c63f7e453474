package unnamed

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.Throws

// Entry points that forward to the coroutine builder implementations.

public fun <T> async(
    scope: CoroutineScope,
    context: CoroutineContext,
    start: CoroutineStart,
    block: suspend CoroutineScope.() -> T,
): Deferred<T> = CommonBuilders.async(scope, context, start, block)

// Variant taking the default-argument mask; the defaults are resolved by the implementation.
public fun asyncWithDefaults(
    scope: CoroutineScope,
    context: CoroutineContext?,
    start: CoroutineStart?,
    block: Function2<*, *, *>,
    mask: Int,
    marker: Any?,
): Deferred<*> = CommonBuilders.asyncWithDefaults(scope, context, start, block, mask, marker)

/**
 * Suspends the caller until block yields its result; the dispatcher is passed through unchanged.
 */
public suspend fun <T> invoke(
    dispatcher: CoroutineDispatcher,
    block: suspend CoroutineScope.() -> T,
): T = CommonBuilders.invoke(dispatcher, block)

/**
 * Returns a Job rather than a Deferred because block produces no value.
 */
public fun launch(
    scope: CoroutineScope,
    context: CoroutineContext,
    start: CoroutineStart,
    block: suspend CoroutineScope.() -> Unit,
): Job = CommonBuilders.launch(scope, context, start, block)

// Variant taking the default-argument mask; the defaults are resolved by the implementation.
public fun launchWithDefaults(
    scope: CoroutineScope,
    context: CoroutineContext?,
    start: CoroutineStart?,
    block: Function2<*, *, *>,
    mask: Int,
    marker: Any?,
): Job = CommonBuilders.launchWithDefaults(scope, context, start, block, mask, marker)

/**
 * Declared to throw InterruptedException so Java callers must handle it; not suspending, so
 * callable from plain code.
 */
@Throws(InterruptedException::class)
public fun <T> runBlocking(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
    BlockingBuilders.runBlocking(context, block)

// Variant taking the default-argument mask; the defaults are resolved by the implementation.
@Throws(InterruptedException::class)
public fun runBlockingWithDefaults(
    context: CoroutineContext?,
    block: Function2<*, *, *>,
    mask: Int,
    marker: Any?,
): Any? = BlockingBuilders.runBlockingWithDefaults(context, block, mask, marker)

/**
 * Returns the block's value directly, unlike async, which wraps it in a Deferred.
 */
public suspend fun <T> forwardWithContext(
    context: CoroutineContext,
    block: suspend CoroutineScope.() -> T,
): T = CommonBuilders.withContext(context, block)
