package unnamed

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.newFixedThreadPoolContext

/**
 * Single-thread dispatcher for serializing operations with shared state.
 * All operations on the same dispatcher run sequentially.
 */
@ExperimentalCoroutinesApi
@DelicateCoroutinesApi
fun newSingleThreadDispatcher(name: String): ExecutorCoroutineDispatcher {
    // A single thread runs work one task at a time. The caller must close() the dispatcher to
    // release that thread.
    return newFixedThreadPoolContext(1, name)
}
