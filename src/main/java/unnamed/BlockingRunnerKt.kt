package unnamed

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.newCoroutineContext

/**
 * Runs [block] in a new coroutine and blocks the current thread until it completes.
 *
 * Without an interceptor in [context], the current thread's event loop is added to the context.
 * Otherwise the context is used as given; an [EventLoop] interceptor is only reused when it is
 * active, else the current thread's event loop, if any, is used.
 *
 * @param context the context of the coroutine. The default value is [EmptyCoroutineContext].
 * @param block the coroutine code.
 */
@Throws(InterruptedException::class)
fun <T> blockOn(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> T): T {
	val currentThread = Thread.currentThread()
	
	val contextInterceptor = context[ContinuationInterceptor]
	val eventLoop: EventLoop?
	val newContext: CoroutineContext
	if (contextInterceptor == null) {
		eventLoop = EventLoopHolder.current()
		// With no interceptor, this thread's event loop becomes the dispatcher, so the block runs
		// on the calling thread.
		newContext = CoroutineDefaults.newCoroutineContext(context + eventLoop)
	} else {
		// A supplied EventLoop is kept only while its unconfined loop is active. Otherwise the
		// thread's own loop is used, which may be null.
		val activeLoop = (contextInterceptor as? EventLoop)?.let {
			if (it.isUnconfinedLoopActive) it
									  else null
		}
		eventLoop = activeLoop ?: EventLoopHolder.currentOrNull()
		newContext = CoroutineDefaults.newCoroutineContext(context)
	}
	val coroutine = BlockingCoroutine<T>(newContext, currentThread, eventLoop)
	coroutine.start(CoroutineStart.DEFAULT, coroutine, block)
	return coroutine.joinBlocking()
}
