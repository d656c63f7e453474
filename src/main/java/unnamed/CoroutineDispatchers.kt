/*
 * Public entry points that create executor-backed, named coroutine dispatchers, delegating to
 * NamedDispatchers for a thread count and to SingleThreadDispatchers for one thread.
 */
package unnamed

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi

@DelicateCoroutinesApi
public fun newDispatcher(threadCount: Int, name: String): ExecutorCoroutineDispatcher {
    return NamedDispatchers.newNamedDispatcher(threadCount, name)
}

@ExperimentalCoroutinesApi
@DelicateCoroutinesApi
public fun newSingleThreadDispatcher(name: String): ExecutorCoroutineDispatcher =
    SingleThreadDispatchers.create(name)
