/*
 * Coroutine builders: async and launch build a context from the scope, choose a lazy or eager
 * coroutine from start, and start it with the block; withContext runs a block under a merged
 * context and picks one of three paths by comparing it with the caller's context.
 */
package unnamed

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DispatchedCoroutine
import kotlinx.coroutines.Job
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.newCoroutineContext

public const val MODE_FIRST: Int = 0

public const val MODE_SECOND: Int = 1

public const val MODE_THIRD: Int = 2

public fun <T> CoroutineScope.async(context: CoroutineContext = EmptyCoroutineContext, start: CoroutineStart = CoroutineStart.DEFAULT, block: suspend CoroutineScope.() -> T): Deferred<T> {
  val newContext = newCoroutineContext(context)
  // A lazy start passes the block to the coroutine's constructor; every other start mode builds
  // one without it.
  val coroutine = if (start.isLazy) LazyDeferredValue<T>(newContext, block) else DeferredValue<T>(newContext, true)
  coroutine.start(start = start, receiver = coroutine, block = block)
  return coroutine
}

public suspend fun <T> withContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T = suspendCoroutineUninterceptedOrReturn { uCont ->
  val oldContext = uCont.context
  val newContext = oldContext.newCoroutineContext(context)
  ContextChecks.ensureActive(newContext)
  // Identical context: no dispatch or thread-context change is needed, so the block starts right
  // in the caller.
  if (newContext === oldContext) {
    val coroutine = SameContextCoroutine<T>(newContext, uCont)
    UndispatchedStarter.startOrReturn(coroutine, coroutine, block)
  } else if (newContext[ContinuationInterceptor.Key] == oldContext[ContinuationInterceptor.Key]) {
    // Same dispatcher: run in place with the new context's thread-local state applied
    val coroutine = SameDispatcherCoroutine<T>(newContext, uCont)
    val context = coroutine.context
    // The previous thread-local state is kept and restored in finally, even if the block throws.
    val oldValue = updateThreadContext(context, null)
    try {
      UndispatchedStarter.startOrReturn(coroutine, coroutine, block)
    } finally {
      restoreThreadContext(context, oldValue)
    }
  } else {
    // Different dispatcher: the block is started cancellably on it, and getResult's value becomes
    // this call's outcome.
    val coroutine = DispatchedCoroutine<T>(newContext, uCont)
    CoroutineStarter.startCancellable(block, coroutine, coroutine)
    coroutine.getResult()
  }
}

public fun CoroutineScope.launch(context: CoroutineContext = EmptyCoroutineContext, start: CoroutineStart = CoroutineStart.DEFAULT, block: suspend CoroutineScope.() -> Unit): Job {
  val newContext = newCoroutineContext(context)
  val coroutine = if (start.isLazy) BlockCoroutine(newContext, block) else AbstractCoroutine2(newContext, true)
  coroutine.start(start = start, receiver = coroutine, block = block)
  return coroutine
}

/**
 * Runs block on this dispatcher by passing the dispatcher itself as the context to withContext.
 */
public suspend fun <T> CoroutineDispatcher.invokeWithDispatcher(block: suspend CoroutineScope.() -> T): T = withContext(this, block)
